/*
 * Finds the composite templates stored in a project's Templates folder, links each one to an
 * ImageData through an id kept in its template.xml, and gathers or copies the files a template's
 * layers point to. Template folders hold template.xml and lowRes.jpg, and may hold
 * description.txt. listTemplateImages, findTemplateDir and collectTemplateFiles all go through
 * getImageDataId, which can rewrite template.xml to add a missing id. Paths named in the XML are
 * tried as given, then in the template folder, then in a sibling Images folder. The copy methods
 * take an editor's layers and copy their content, mask, shadow and opacity files into a target
 * folder, repointing the layer objects at the copies.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TemplateFlusher {

	/**
	 * Returns the ImageData of every valid template folder whose id the project resolves; folders
	 * whose lookup fails or gives null are skipped. The order follows File.listFiles, which is
	 * unspecified.
	 */
	public static ArrayList listTemplateImages(final ImageProject proj) throws Exception {
		
		final ArrayList imgs = new ArrayList();
		final File templateDir = new File(proj.getProjectDir(), "Templates");
		// listFiles returns null when Templates is missing or is not a directory, so the result is
		// then an empty list.
		final File[] dirs = templateDir.listFiles();
		if (dirs == null)
			return imgs;
		for (int i=0; i < dirs.length; i++) {
			if (isValidTemplate(dirs[i])) {
				ImageData img = null;
				try {
					// Reading the id can write an ImageDataID into template.xml as a side effect,
					// so listing templates can change files on disk.
					final String imgId = getImageDataId(dirs[i]);
					img = proj.getImageById(imgId);
				} catch (final Exception exc) {
					exc.printStackTrace();
				}
				// nulls are never added, so contains(null) is always false and only two templates
				// resolving to an equal ImageData throw. The exception aborts the whole listing,
				// not just the second folder.
				if (imgs.contains(img))
				{
					System.err.println(" DUPLICATE IMAGE "+img);
					throw new Exception("There was an error opening your composite images \nbecause is more than one composite with the same name. \nPlease notify Northwind Studio of the problem and they will help \nyou fix it.");
				}
				if (img != null)
					imgs.add(img);
			}
		}
		return imgs;
	}


	/**
	 * A folder counts as a template only when both template.xml and lowRes.jpg exist;
	 * description.txt is not required.
	 */
	public static boolean isValidTemplate(final File dir) {
		final File templateFile = new File(dir, "template.xml");
		final File lowResFile = new File(dir, "lowRes.jpg");
		if (templateFile.exists() && lowResFile.exists())
			return true;
		else
			return false;
	}


	/**
	 * Returns only the first line of description.txt. A missing or unreadable file leaves the
	 * initial empty string. An empty file makes readLine return null.
	 */
	public static String readDescription(final File templateDir) {
		String desc = "";
		try {
			final File descFile = new File(templateDir, "description.txt");
			final FileReader fr = new FileReader ( descFile );
			final BufferedReader in = new BufferedReader ( fr );
			desc = in.readLine();
			in.close();
		} catch (final IOException exc) {
			// nop
		}
		return desc;
	}


	/**
	 * Reads the text of the first ImageDataID element in template.xml. When there is none, it
	 * builds the id from the description's first line plus ".comp", appends that element and
	 * writes the document back, so the next call reads the stored value. For example, a
	 * description line "Wedding" gives "Wedding.comp".
	 */
	public static String getImageDataId(final File templateDir) {
		String imgId = null;
		try {
			final File templateFile = new File(templateDir, "template.xml");
			// A missing template.xml throws FileNotFoundException, which is ignored below, so
			// folders without a template return null with no output.
			final Document doc = XmlUtils.parseFile(templateFile);
			final Element root = doc.getDocumentElement();
			final NodeList imgDataIDnl = root.getElementsByTagName("ImageDataID");
			if (imgDataIDnl.getLength() < 1) {
				imgId = readDescription(templateDir)+".comp";
				final Element imgDataIDel = XmlUtils.createTextElement(doc, "ImageDataID", imgId);
				root.appendChild(imgDataIDel);
				OutputStream os = new FileOutputStream(templateFile);
				// The write goes through the Crimson XmlDocument class, so this cast assumes
				// XmlUtils.parseFile builds its documents with that parser.
				XmlDocument xmlDoc = (XmlDocument)doc;
				xmlDoc.write(os);
				os.flush();
				os.close();
			} else {
				final Element imgDataIDel = (Element)root.getElementsByTagName("ImageDataID").item(0);
				imgId = XmlUtils.getText(imgDataIDel);
			}
		} catch (final ParserConfigurationException exc) {
			exc.printStackTrace();
		} catch (final FileNotFoundException exc) {
		} catch (final IOException exc) {
			exc.printStackTrace();
		} catch (final SAXException exc) {
			exc.printStackTrace();
		}
		// If the rewrite throws after the id was built, the built id is still returned, though it
		// was not saved.
		return imgId;
	}


	/**
	 * Returns the first template folder whose stored id equals the image's storage key and which
	 * also passes isValidTemplate. It returns null when none match or Templates cannot be listed.
	 */
	public static File findTemplateDir(final ImageData img, final ImageProject proj) {
		final String storageKey = img.getStorageKey();
		final File templateDir = new File(proj.getProjectDir(), "Templates");
		final File[] dirs = templateDir.listFiles();
		if (dirs == null)
			return null;
		for (int i=0; i < dirs.length; i++) {
			try {
				// getImageDataId runs for every folder before the match test, so this scan may
				// also add ids to other templates' XML.
				final String imgId = getImageDataId(dirs[i]);
				if (storageKey.equals(imgId) && isValidTemplate(dirs[i])) {
					return dirs[i];
				}
			} catch (final Exception exc) {
				// A failure on one folder is printed and the scan continues with the next folder.
				exc.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Returns null when no template matches the image; parse errors from XmlUtils propagate to the
	 * caller.
	 */
	public static Document loadTemplateDocument(final ImageData img, final ImageProject proj) throws Exception {
		final File templateDir = findTemplateDir(img, proj);
		if (templateDir == null)
			return null;
		final File templateFile = new File(templateDir, "template.xml");
		final Document doc = XmlUtils.parseFile(templateFile);
		return doc;
	}

		
	/**
	 * Lists every file a template's layers depend on, with missing files turned into exceptions
	 * that name the image. The list mixes File objects with ImageData objects from plain image
	 * areas. It returns null when the image has no template.
	 */
	public static ArrayList collectTemplateFiles(final ImageData img, final ImageProject proj) throws Exception {
		final ArrayList fileList = new ArrayList();
		
		final File templateDir = findTemplateDir(img, proj);
		// loadTemplateDocument repeats the folder lookup, so a non-null document here means
		// templateDir was found too.
		final Document templateDoc = loadTemplateDocument(img, proj);
		if (templateDoc == null)
			return null;

		// getElementsByTagName searches all descendants, so every Layer element in the document is
		// visited in document order.
		final NodeList layerList = templateDoc.getElementsByTagName("Layer");
		for (int i = 0; i < layerList.getLength(); i++) {
			final Element layerEl = (Element)layerList.item(i);
			final String layerType = XmlUtils.getChildText(layerEl, "LayerType");
			// Frame layers contribute, for each FrameImageArea, the "HR_" version of its Image
			// plus an optional ImageMaskFile.
			if ("type-frame".equals(layerType)) {
				final NodeList frameImagesList = layerEl.getElementsByTagName("FrameImageArea");
				for (int j = 0; j < frameImagesList.getLength(); j++) {
					final String imgPath = XmlUtils.getChildText((Element)frameImagesList.item(j), "Image");
					if (imgPath != null) {
						final File imgFile = new File(imgPath);
						// For an Image "/a/pic.jpg" the first candidate is "/a/HR_pic.jpg", then
						// "HR_pic.jpg" in the template folder, then in ../Images.
						File imgHighResFile = new File(imgFile.getParentFile(), "HR_"+imgFile.getName());
						if (!imgHighResFile.exists()) {
							imgHighResFile = new File(templateDir, imgHighResFile.getName());
							if (!imgHighResFile.exists()) {
								final File imagesDir = new File(templateDir.getParent(), "Images");
								imgHighResFile = new File(imagesDir, imgHighResFile.getName());							
							}
						}
						// The last candidate is added whether or not it exists; only the mask
						// lookups below throw on a miss.
						fileList.add(imgHighResFile);
					}

					final String maskPath = XmlUtils.getChildText((Element)frameImagesList.item(j), "ImageMaskFile");
					if (maskPath != null && !"".equals(maskPath)) {
						File maskFile = new File(maskPath);
						if (maskFile.exists()){
							fileList.add(maskFile);
							// Skips the relocation steps below once the mask is found at its
							// stored path; nothing else in the loop body follows.
							continue;
						}

						maskFile = new File(templateDir, maskFile.getName());
						if (!maskFile.exists()) {
							final File imagesDir = new File(templateDir.getParent(), "Images");
							maskFile = new File(imagesDir, maskFile.getName());							
						}
						if (maskFile.exists()){
							fileList.add(maskFile);
						} else {
			                System.err.println(" MISSING COMPOSITE ImAGE "+maskFile);
			                throw new Exception("The mask files for the image: "+img.getStorageKey()+" are missing.");
						}
					}
				}
			} else if ("type-text".equals(layerType)) {
					final String txtPath = XmlUtils.getChildText(layerEl, "TextMaskFile");
					if (txtPath != null) {
						File txtFile = new File(txtPath);
						if (txtFile.exists()){
							fileList.add(txtFile);
						} else {
							txtFile = new File(templateDir, txtFile.getName());
							if (!txtFile.exists()) {
								final File imagesDir = new File(templateDir.getParent(), "Images");
								txtFile = new File(imagesDir, txtFile.getName());							
							}
							if (txtFile.exists()) {
								fileList.add(txtFile);
							} else {
								throw new Exception("Text masks for the image: "+img.getName3()+" are missing.");
							}
						}

						// The companion is first looked for beside wherever the text file was
						// found. For example, "t1.png" found in the template folder makes
						// "t1.png_mask" be tried there, then in the template folder and then in
						// ../Images.
						File txtMaskFile = new File(txtFile.getParentFile(), txtFile.getName()+"_mask");
						if (txtMaskFile.exists()){
							fileList.add(txtMaskFile);
						} else {
							txtMaskFile = new File(templateDir, txtMaskFile.getName());
							if (!txtMaskFile.exists()) {
								final File imagesDir = new File(templateDir.getParent(), "Images");
								txtMaskFile = new File(imagesDir, txtMaskFile.getName());							
							}
							if (txtMaskFile.exists()) {
								fileList.add(txtMaskFile);
							} else {
								throw new Exception("Text masks for the image: "+img.getStorageKey()+" are missing.");
							}
						}
					}
			} else {
				// Every other layer type is treated as an image layer with ImageArea children, an
				// optional opacity mask and optional frame files.
				final NodeList imagesList = layerEl.getElementsByTagName("ImageArea");
				for (int j = 0; j < imagesList.getLength(); j++) {
					final String imgPath = XmlUtils.getChildText((Element)imagesList.item(j), "Image");
					if (imgPath != null) {
						// Image here holds an id rather than a path; the resolved ImageData, or
						// null if unknown, goes into the list as is.
						final ImageData imgData = proj.getImageById(imgPath);
						fileList.add(imgData);
					}
		
					final String maskPath = XmlUtils.getChildText((Element)imagesList.item(j), "ImageMaskFile");
					if (maskPath != null && !"".equals(maskPath)) {
						File maskFile = new File(maskPath);
						if (maskFile.exists()){
							fileList.add(maskFile);
						} else {
							maskFile = new File(templateDir, maskFile.getName());
							if (!maskFile.exists()) {
								final File imagesDir = new File(templateDir.getParent(), "Images");
								maskFile = new File(imagesDir, maskFile.getName());							
							}
							if (maskFile.exists()){
								fileList.add(maskFile);
							} else {
				                System.err.println("Bad Element: "+layerEl);
				                throw new Exception("The mask files for the image: "+img.getStorageKey()+" are missing.");
							}
						}
					}
		
					final String frameFilePath = XmlUtils.getChildText((Element)imagesList.item(j), "ImageFrameFile");
					if (frameFilePath != null && !"".equals(frameFilePath)) {
						File frameFile = new File(frameFilePath);
						if (frameFile.exists()){
							fileList.add(frameFile);
						} else {
							frameFile = new File(templateDir, frameFile.getName());
							if (!frameFile.exists()) {
								final File imagesDir = new File(templateDir.getParent(), "Images");
								frameFile = new File(imagesDir, frameFile.getName());							
							}
							if (frameFile.exists()){
								fileList.add(frameFile);
							} else {
				                System.err.println("Bad Element: "+layerEl);
				                throw new Exception("The FRAME mask files for the image: "+img.getStorageKey()+" are missing.");
							}
						}
							
						// A frame file needs a "_mask" companion, looked up beside the frame file
						// first and then in the fallback folders.
						File frameMaskFile = new File(frameFile.getParentFile(), frameFile.getName()+"_mask");
						if (frameMaskFile.exists()){
							fileList.add(frameMaskFile);
						} else {
							frameMaskFile = new File(templateDir, frameMaskFile.getName());
							if (!frameMaskFile.exists()) {
								final File imagesDir = new File(templateDir.getParent(), "Images");
								frameMaskFile = new File(imagesDir, frameMaskFile.getName());							
							}
							if (frameMaskFile.exists()) {
								fileList.add(frameMaskFile);
							} else {
				                System.err.println("Bad Element: "+layerEl);
				                throw new Exception("The FRAME mask files for the image: "+img.getStorageKey()+" are missing.");
							} 
						}
					}
				}
					
				// The opacity mask is read from the layer element itself, once per layer, after
				// all of its image areas.
				final String opMaskFilePath = XmlUtils.getChildText(layerEl, "OpacityMaskFile");
				if (opMaskFilePath != null && !"".equals(opMaskFilePath)) {
					File opMaskFile = new File(opMaskFilePath);
					if (opMaskFile.exists()){
						fileList.add(opMaskFile);
					} else {
						opMaskFile = new File(templateDir, opMaskFile.getName());
						if (!opMaskFile.exists()) {
							final File imagesDir = new File(templateDir.getParent(), "Images");
							opMaskFile = new File(imagesDir, opMaskFile.getName());							
						}
						if (opMaskFile.exists()){
							fileList.add(opMaskFile);
						} else {
			                System.err.println("Bad Element: "+layerEl);
			                throw new Exception("The opacity mask files for the image: "+img.getStorageKey()+" are missing.");
						}
					}
				}
			}

			// Shadows are checked for every layer type. Each ImageShadow's ImageMaskFile yields
			// two required files: "HR_" plus the name, and the same with "_mask" appended. For
			// example, "s.png" gives "HR_s.png" and "HR_s.png_mask".
			final NodeList shadowsList = layerEl.getElementsByTagName("ImageShadow");
			for (int j = 0; j < shadowsList.getLength(); j++) {
				final String imgPath = XmlUtils.getChildText((Element)shadowsList.item(j), "ImageMaskFile");
				if (imgPath != null) {
					final File imgFile = new File(imgPath);
					File imgHighResFile = new File(imgFile.getParentFile(), "HR_"+imgFile.getName());
					if (imgHighResFile.exists()){
						fileList.add(imgHighResFile);
					} else {
						imgHighResFile = new File(templateDir, imgHighResFile.getName());
						if (!imgHighResFile.exists()) {
							final File imagesDir = new File(templateDir.getParent(), "Images");
							imgHighResFile = new File(imagesDir, imgHighResFile.getName());							
						}
						if (imgHighResFile.exists()) {
							fileList.add(imgHighResFile);
						} else {
							throw new Exception("Drop shadow files for image: "+img.getStorageKey()+" are missing.");
						}
					}
					
					File highResFileMask = new File(imgFile.getParentFile(), "HR_"+imgFile.getName()+"_mask");
					if (highResFileMask.exists()){
						fileList.add(highResFileMask);
					} else {
						highResFileMask = new File(templateDir, highResFileMask.getName());
						if (!highResFileMask.exists()) {
							final File imagesDir = new File(templateDir.getParent(), "Images");
							highResFileMask = new File(imagesDir, highResFileMask.getName());							
						}
						if (highResFileMask.exists()){
							fileList.add(highResFileMask);
						} else {
			                throw new Exception("Drop shadow files for image: "+img.getStorageKey()+" are missing.");
						}
					}

				}
			}

		}
		return fileList;
	}


	/**
	 * Copies with shadow files included.
	 */
	static public void copyProjectFiles(final TemplatePanel2 editor, final File targetDir) throws IOException  {
		copyProjectFiles(editor, targetDir, true);
	}

	/**
	 * Walks the editor's layers in order. For each one it copies the first area's content file,
	 * the image-layer files, the text background, the shadow files when copyShadows is set, the
	 * user mask files and the opacity file, all into targetDir.
	 */
	static public void copyProjectFiles(final TemplatePanel2 editor, final File targetDir, boolean copyShadows) throws IOException  {
		// no source directory: files are copied from where they currently are
		final File imagesDir = null;
        editor.getDirectory();
	    final ArrayList layers = editor.getLayers();
	    for (Iterator i=layers.iterator(); i.hasNext();) {
	        final ImageLayer layer = (ImageLayer)i.next();
	        AlbumImage image = layer.getFirstArea();


    		if (image != null)
    			copyContentFile(imagesDir, targetDir, image);


    		if (image instanceof AlbumImage2)
    			copyImageLayerFiles(imagesDir, targetDir, (AlbumImage2)image, false, false);
    			
    		if (layer instanceof TextLayer) {
    		    final TextLayer2 text = ((TextLayer)layer).getTextEditor();
    			copyBackground(imagesDir, targetDir, text, false, false);
    		}
            
    		if (layer.getShadow() != null && copyShadows)
    			copyImageFiles(imagesDir, targetDir, layer.getShadow(), false, false);
    			
    		if (image != null && image.getUserMaskFile() != null)
    			copyMaskFiles(targetDir, image.getUserMaskFile(), image, layer.getShadow());
    			
			copyLayerOpacityFile(imagesDir, targetDir, layer);

	    } 

	}

	
	/**
	 * Copies the user mask and the file MaskSettingsDialog.lrFileFor gives for it into
	 * imagesDir/Masks, creating that folder when absent. A copy is skipped when a file of that
	 * name already exists there. Afterwards the image points at the copied mask.
	 */
	public static void copyMaskFiles(final File imagesDir, final File userMaskFile, final AlbumImage image,final DropShadowLayer shadow) throws IOException {
		final File masksDir = new File(imagesDir, "Masks");
		if (!masksDir.exists())
			masksDir.mkdir();
		File newUserMaskFile = new File(masksDir, userMaskFile.getName());
		if (!newUserMaskFile.exists()) {
			try {
					FileUtils.copyFile(userMaskFile, newUserMaskFile);
			} catch (IOException exc) {
				throw exc;
			}
			// copyFile returning normally is not taken as proof; the target's existence is checked
			// afterwards.
			if (!newUserMaskFile.exists())
				throw new IOException("Could not copy file: "+userMaskFile.toString());
		}
	
		File eyeQuizMaskFile = new File(masksDir, MaskSettingsDialog.lrFileFor(userMaskFile).getName());
		if (!eyeQuizMaskFile.exists()) {
			try {
					FileUtils.copyFile(MaskSettingsDialog.lrFileFor(userMaskFile), eyeQuizMaskFile);
			} catch (IOException exc) {
				throw exc;
			}
			if (!eyeQuizMaskFile.exists())
				throw new IOException("Could not copy file: "+MaskSettingsDialog.lrFileFor(userMaskFile).toString());
		}
		image.setUserMaskFile(newUserMaskFile);
		
	}
	

	/**
	 * Copies the image's mask file into targetDir and repoints the image at the copy, but only
	 * when the source exists; otherwise the image is left unchanged.
	 */
	public static void copyContentFile(final File imagesDir,final File targetDir, final AlbumImage image) throws IOException {
		File targetImageFile = null;

		File imgFile = image.getMaskFile();
		if (imgFile != null) {
			if (imagesDir != null)
				imgFile = new File(imagesDir, imgFile.getName());
			
			if (imgFile != null && imgFile.exists()) {
				// createTempMaskFile runs before the target name is read, so for non-AlbumImage2
				// images the copy takes the name of the newly set mask file, not the source's
				// name.
				if (!(image instanceof AlbumImage2))
					image.createTempMaskFile();
	
				targetImageFile = new File(targetDir, image.getMaskFile().getName());
				try {
					FileUtils.copyFile(imgFile, targetImageFile);
				} catch (IOException exc) {
					throw exc;
				}
				if (!targetImageFile.exists())
					throw new IOException("Could not copy file: "+imgFile.toString());
	
				image.setMaskFile(targetImageFile);
			}
		}
		// createFrameFile runs whenever a frame file is set, even when no mask was copied.
		if (image.getFrameFile() != null) {
			image.createFrameFile();
		}
		
	}

	
	/**
	 * Copies an AlbumImage2's high-res image and mask unless maskOnly is set, and its low-res file
	 * unless lowResOnly is set. A missing source throws IOException. The image is repointed to the
	 * target folder only when both flags are false.
	 */
	public static void copyImageLayerFiles(final File imagesDir, final File targetDir, final AlbumImage2 image, final boolean maskOnly,  final boolean lowResOnly) throws IOException {
	    File imgFile = image.getImageFile();
	    File lowResImgFile = image.getLowResFile();
	    if (imagesDir != null) {
	        imgFile = new File(imagesDir, imgFile.getName());
	        lowResImgFile = new File(imagesDir, lowResImgFile.getName());
	    }
	    
		if (! maskOnly) {
	        File highResImgFile = image.getHighResFile();
	        if (imagesDir != null) {
	            highResImgFile = new File(imagesDir, highResImgFile.getName());
	        }
	        if (highResImgFile == null || ! highResImgFile.exists())
	                throw new IOException("Could not copy file: /n/n"+highResImgFile);
	        
	
			final File targetHighImageFile = new File(targetDir, highResImgFile.getName());
			try {
				FileUtils.copyFile(highResImgFile, targetHighImageFile);
			} catch (IOException exc) {
				throw exc;
			}
			if (!targetHighImageFile.exists())
				throw new IOException("Could not copy file: /n/n"+targetHighImageFile.toString());
	

			File maskFile = image.getMaskFile();
			if (maskFile != null && !"".equals(maskFile.getAbsolutePath())) {
				// The mask is looked for beside the image file, not at its stored path, unless
				// imagesDir overrides both.
				maskFile = new File(imgFile.getParentFile(), maskFile.getName());
				if (imagesDir != null) {
					maskFile = new File(imagesDir, maskFile.getName());
				}
				if (maskFile == null || ! maskFile.exists())
					throw new IOException("Could not copy file: /n/n"+maskFile.toString());
				
				
				File targetMaskFile = new File(targetDir, maskFile.getName());
				// An existing target mask is kept, whereas the high-res and low-res copies above
				// and below are written every time.
				if (!targetMaskFile.exists()) {
					try {
						FileUtils.copyFile(maskFile, targetMaskFile);
					} catch (IOException exc) {
						throw exc;
					}
				}
				if (!targetMaskFile.exists())
					throw new IOException("Could not copy file: /n/n"+targetMaskFile.toString());
			}
		}
		
		if (!lowResOnly) {
			if (lowResImgFile == null || ! lowResImgFile.exists())
			    throw new IOException("Could not copy file: " + lowResImgFile);
		
			final File targetLowImageFile = new File(targetDir, lowResImgFile.getName());
			try {
				FileUtils.copyFile(lowResImgFile, targetLowImageFile);
			} catch (IOException exc) {
				throw exc;
			}
			
			if (!targetLowImageFile.exists())
				throw new IOException("Could not copy file: " + targetLowImageFile.toString());
		}
		
		if (! maskOnly && ! lowResOnly) 
			image.setImageFile(new File(targetDir, imgFile.getName()));
	}


	/**
	 * Copies a shadow's files, which are named by prefixing its mask file's name. "HR_" and
	 * "HR_..._mask" are copied unless maskOnly is set, and "LR_" unless lowResOnly is set. For
	 * example, mask "sh.png" gives "HR_sh.png", "HR_sh.png_mask" and "LR_sh.png".
	 */
	public static void copyImageFiles(final File imagesDir, final File targetDir, final DropShadowLayer shadow, final boolean maskOnly,  final boolean lowResOnly) throws IOException {
	    final String shadowMaskFilePath = shadow.getMaskFile().getAbsolutePath();
	    if (shadowMaskFilePath != null) {
	    	File imgFile = new File(shadowMaskFilePath);
	        if (imagesDir != null) {
            	imgFile = new File(imagesDir, imgFile.getName());
	        }

	        // High-res failures are rethrown, while a failed low-res copy below is only printed
	        // and does not stop the caller.
	        if (!maskOnly) {
		        final File highResImgFile = new File(imgFile.getParentFile(), "HR_"+imgFile.getName());
		        final File targetHighImageFile = new File(targetDir, highResImgFile.getName());
				try {
					FileUtils.copyFile(highResImgFile, targetHighImageFile);
				} catch (IOException exc) {
					throw exc;
				}
				if (!targetHighImageFile.exists())
					throw new IOException("Could not copy file: "+targetHighImageFile.toString());
		
				
				File highResImgFileMask = new File(imgFile.getParentFile(), "HR_"+imgFile.getName()+"_mask");
				File targetHighImageFileMask = new File(targetDir, highResImgFileMask.getName());
				try {
					FileUtils.copyFile(highResImgFileMask, targetHighImageFileMask);
				} catch (IOException exc) {
					throw exc;
				}
				if (!targetHighImageFileMask.exists())
					throw new IOException("Could not copy file: "+targetHighImageFileMask.toString());

	        }	
			
	        if (!lowResOnly) {
				File lowResImgFile = new File(imgFile.getParentFile(), "LR_"+imgFile.getName());
				File targetLowImageFile = new File(targetDir, lowResImgFile.getName());
				try {
					FileUtils.copyFile(lowResImgFile, targetLowImageFile);
				} catch (IOException exc) {
					exc.printStackTrace();
				}
				
				targetLowImageFile.exists();
			}		
	    }

		
	}
	
	/**
	 * The folder and flag arguments are not used; the text layer only regenerates its mask file
	 * when getMaskFile2 is set.
	 */
	public static void copyBackground(final File imagesDir, final File targetDir, final TextLayer2 text, final boolean maskOnly,  final boolean lowResOnly) throws IOException {
		if(text.getMaskFile2() != null) {
			text.createMaskFile();
		}
		
	}


	public static void copyLayerOpacityFile(final File imagesDir, final File targetDir, final ImageLayer layer) throws IOException {
		// Only layers whose opacity differs from exactly 1f have an opacity file copied; for
		// example, 0.5f copies it and 1f skips it. A missing source file is silently skipped.
		if (layer.getOpacity() != 1f) {
			File opacityFile = layer.getMaskFile();
			if (imagesDir != null) {
				opacityFile = new File(imagesDir, opacityFile.getName());
			}
			if (opacityFile != null && opacityFile.exists()) {
				try {
					FileUtils.copyFile(opacityFile, new File(targetDir, opacityFile.getName()));
				} catch (IOException exc) {
					throw exc;
				}
				if (!new File(targetDir, opacityFile.getName()).exists())
					throw new IOException("Could not copy file: "+opacityFile.getName());
			}
		}
	}	
	
 	/**
 	 * Returns the Images folder beside the editor's directory, creating it and any missing parents
 	 * first.
 	 */
 	public static File getImagesDir(final TemplatePanel2 editor) {
	    File imagesDir = new File(editor.getDirectory().getParentFile(), "Images");
		if (!imagesDir.exists())
			imagesDir.mkdirs();
        return imagesDir;
		
	}

	/**
	 * Deletes the template's whole folder from disk first, then removes the template from the
	 * group folders. Every group that still lists it is then updated and saved. A failure in a
	 * later step leaves the folder already deleted.
	 */
	public static void removeFromAlbum(final TemplatePanel template, final CompositeEditor album) throws Exception {
		final File templateDir = template.getTemplateFile().getParentFile();
		FileUtils.deleteDir(templateDir);
		album.getGroupFolders().removeTemplate(template);
    	for (final Iterator i = album.getTemplateGroups().iterator(); i.hasNext();) {
            final TemplateGroup group = (TemplateGroup)i.next();
            if (group.getTemplates().contains(template)) {
            	group.getTemplates().remove(template);
            	group.save();
            }
    	}
	}
	
	
	/**
	 * Shared by all callers; nextUniqueId is synchronized so two threads never read the same
	 * counter value.
	 */
	private static long idCounter = 1; 
	/**
	 * Increments the counter, then appends the current milliseconds. For example, a counter of 1
	 * and a clock of 5000 give "2" plus "5000", or "25000".
	 */
	synchronized public static String nextUniqueId() {
		idCounter++;
		return String.valueOf(idCounter)+String.valueOf(System.currentTimeMillis());
	}
	

}
