/*
 * Turns an album being edited in an AlbumPanel into the album-info element of a lab print order
 * XML document. buildAlbumInfo stores the target Document in a field that every helper then uses
 * to create elements. For lab ID "6" it copies the raw album spec map entry by entry; for other
 * labs it writes a fixed set of album-attribute elements, using the AlbumDataStore catalog to look
 * up readable descriptions. Both paths then append one album-page element per MatPage, each
 * holding one album-page-image child per placed image with its resolved print size ID,
 * description, position and crop set ID. The element is returned without being attached to the
 * document.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.client.album.AlbumDataStore;
import com.torberel.client.album.AlbumMatPage;
import com.torberel.client.album.AlbumPanel;
import com.torberel.client.album.MatPage;
import com.torberel.client.album.TextPage;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps one Document at a time in a field, so each buildAlbumInfo call builds one order element; a
 * later call with another document replaces that field.
 */
class OrderFileBuilder {

    /* The root XML tag of an order. */
    public static final String rootTag = "lab-prints-order";

    /**
     * Element names of the order XML. Each album attribute is an album-attribute element with four
     * text children: attribute-id, attribute-description, value-id and value-description. Pages
     * use album-page and images use album-page-image.
     */
    private static final String albumInfoTag = "album-info";
    private static final String albumAttributeTag = "album-attribute";
    private static final String attributeIdTag = "attribute-id";
    private static final String attributeDescriptionTag = "attribute-description";
    private static final String valueIdTag = "value-id";
    private static final String valueDescriptionTag = "value-description";
    private static final String albumPageTag = "album-page";
    private static final String idTag = "id";
    private static final String panoramaTag = "panorama";
    private static final String sequenceTag = "sequence";
    private static final String descriptionTag = "description";
    private static final String albumPageImageTag = "album-page-image";
    private static final String imageNameTag = "image-name";
    private static final String imageSizeDescriptionTag = "image-size-description";
    private static final String imageSizeIdTag = "image-size-id";
    private static final String imagePosTag = "image-pos";
    private static final String cropMaskIdTag = "crop-mask-id";

    /**
     * Target document for every element created here. It stays null until buildAlbumInfo assigns
     * it, so createAttributeElement and buildGenericAlbumInfo depend on that assignment having
     * happened first.
     */
    private Document document = null;

    /**
     * Constructs an OrderFileBuilder.  Sets fields to null values.
     */
    public OrderFileBuilder() {
    }

    /**
     * Builds the album-info element for the album, including its pages and placed images.
     *
     * @param albumPanel The AlbumPanel currently in the system.
     * @param document The document the elements are created in.
     */
    public Element buildAlbumInfo(AlbumPanel albumPanel, Document document)
    {
        // Assigned before anything else because both the generic path and createAttributeElement
        // create their elements through this field.
        this.document = document;

        // this lab gets the raw album spec entries
        if ("6".equals(ImageMain.instance.getLab().getLabId())) {
            // On this path none of the catalog lookups below run, so the output carries only the
            // keys and values stored in the spec, with no readable names from AlbumDataStore.
            return buildGenericAlbumInfo(albumPanel);
        }

        AlbumDataStore catalog = albumPanel.getCatalog();
        Element node = this.document.createElement(albumInfoTag);
        // Maps attribute IDs to the chosen values. Most reads go through getMapValueOrSpace, so a
        // missing key becomes a single space rather than null.
        Map albumSpec = albumPanel.getAlbumSpec();
        String mapValue;
        Object entry;

        // The album name is copied from the spec as it is, with no catalog lookup.
        mapValue = getMapValueOrSpace(albumSpec, "AlbumNameID");
        node.appendChild(createAttributeElement(
                "AlbumNameID",
                "Album Name",
                "AlbumNameID",
                mapValue));

        // Company, design and size IDs are turned into readable text by the catalog. If the
        // catalog returns null or an empty string, the value becomes a single space, so
        // value-description is never empty here. For these lookups the value-id written is the
        // catalog field name, such as "CompanyName", not the chosen ID.
        mapValue = catalog.getCompanyField(getMapValueOrSpace(albumSpec, "AlbumCompanyID"), "CompanyName");
        if(mapValue == null || "".equals(mapValue)) { mapValue = " "; }
        node.appendChild(createAttributeElement(
                "AlbumCompanyID",
                "Album Company",
                "CompanyName",
                mapValue));

        // The design is resolved with findPrefixValue and the "AlbumName" field.
        mapValue = catalog.findPrefixValue(getMapValueOrSpace(albumSpec, "AlbumDesignID"), "AlbumName");
        if(mapValue == null || "".equals(mapValue)) { mapValue = " "; }
        node.appendChild(createAttributeElement(
                "AlbumDesignID",
                "Album Design",
                "AlbumName",
                mapValue));

        // The size is resolved with findPageValue and the "SizeDescription" field.
        mapValue = catalog.findPageValue(getMapValueOrSpace(albumSpec, "AlbumSizeID"), "SizeDescription");
        if(mapValue == null || "".equals(mapValue)) { mapValue = " "; }
        node.appendChild(createAttributeElement(
                "AlbumSizeID",
                "Album Size",
                "SizeDescription",
                mapValue));

        // Cover lookups follow two steps. The catalog returns a map keyed by option ID, and the
        // entry stored under the same ID is itself a map whose named field (here "Material") is
        // the text that gets written. A null sub-map or a missing entry gives "", and a missing
        // field gives null; both end as " " after the check. The field is cast to String, so a
        // non-String value throws ClassCastException.
        Map subMap = catalog.getCoverMaterials(getMapValueOrSpace(albumSpec, "CoverMaterialID"));
        entry = (subMap == null) ? null : subMap.get(getMapValueOrSpace(albumSpec, "CoverMaterialID"));
        entry = (entry == null) ? "" : ((Map)entry).get("Material");
        mapValue = (String)entry;
        if(mapValue == null || "".equals(mapValue)) { mapValue = " "; }
        node.appendChild(createAttributeElement(
                "CoverMaterialID",
                "Cover Material",
                "Material",
                mapValue));

        // Same two-step lookup as the material, reading the "Color" field of the chosen cover
        // color.
        subMap = catalog.getCoverColors(getMapValueOrSpace(albumSpec, "CoverColorID"));
        entry = (subMap == null) ? null : subMap.get(getMapValueOrSpace(albumSpec, "CoverColorID"));
        entry = (entry == null) ? "" : ((Map)entry).get("Color");
        mapValue = (String)entry;
        if(mapValue == null || "".equals(mapValue)) { mapValue = " "; }
        node.appendChild(createAttributeElement(
                "CoverColorID",
                "Cover Color",
                "Color",
                mapValue));

        // The border ID is resolved through the cover designs table, reading its "Name" field.
        subMap = catalog.getCoverDesigns(getMapValueOrSpace(albumSpec, "CoverBorderID"));
        entry = (subMap == null) ? null : subMap.get(getMapValueOrSpace(albumSpec, "CoverBorderID"));
        entry = (entry == null) ? "" : ((Map)entry).get("Name");
        mapValue = (String)entry;
        if(mapValue == null || "".equals(mapValue)) { mapValue = " "; }
        node.appendChild(createAttributeElement(
                "CoverBorderID",
                "Cover Border",
                "Name",
                mapValue));

        // The imprinting color is resolved through the cover text colors table.
        subMap = catalog.getCoverTextColors(getMapValueOrSpace(albumSpec, "CoverImprintingColorID"));
        entry = (subMap == null) ? null : subMap.get(getMapValueOrSpace(albumSpec, "CoverImprintingColorID"));
        entry = (entry == null) ? "" : ((Map)entry).get("Color");
        mapValue = (String)entry;
        if(mapValue == null || "".equals(mapValue)) { mapValue = " "; }
        node.appendChild(createAttributeElement(
                "CoverImprintingColorID",
                "Imprinting",
                "Color",
                mapValue));

        // this album company has different fields for the frame/insert color and imprinting.
        if("leathercraftsmen".equals(getMapValueOrSpace(albumSpec, "AlbumCompanyID"))) {
            // For this company the insert color is labelled "Frame Color". The liner color is read
            // under the hyphenated key album-liner-color, unlike the camel-case keys used
            // elsewhere.
            subMap = catalog.getInsertColors(getMapValueOrSpace(albumSpec, "InsertColorID"));
            entry = (subMap == null) ? null : subMap.get(getMapValueOrSpace(albumSpec, "InsertColorID"));
            entry = (entry == null) ? "" : ((Map)entry).get("Color");
            mapValue = (String)entry;
            if(mapValue == null || "".equals(mapValue)) { mapValue = " "; }
            node.appendChild(createAttributeElement(
                    "InsertColorID",
                    "Frame Color",
                    "Color",
                    mapValue));

            subMap = catalog.getLinerColors(getMapValueOrSpace(albumSpec, "album-liner-color"));
            entry = (subMap == null) ? null : subMap.get(getMapValueOrSpace(albumSpec, "album-liner-color"));
            entry = (entry == null) ? "" : ((Map)entry).get("Color");
            mapValue = (String)entry;
            if(mapValue == null || "".equals(mapValue)) { mapValue = " "; }
            node.appendChild(createAttributeElement(
                    "album-liner-color",
                    "Liner Color",
                    "Color",
                    mapValue));

            // From here on this branch copies spec values straight through, using the key as both
            // attribute ID and value ID.
            node.appendChild(createAttributeElement(
                    "cover-imprinting-type",
                    "Imprinting Style",
                    "cover-imprinting-type",
                    getMapValueOrSpace(albumSpec, "cover-imprinting-type")));

            node.appendChild(createAttributeElement(
                    "cover-imprinting-color",
                    "Imprinting Color",
                    "cover-imprinting-color",
                    getMapValueOrSpace(albumSpec, "cover-imprinting-color")));

            node.appendChild(createAttributeElement(
                    "studio-logo",
                    "Studio Imprint",
                    "studio-logo",
                    getMapValueOrSpace(albumSpec, "studio-logo")));

            // Both imprinting values become HTML text. A value of "A\nB" becomes
            // "<br>&nbsp;&nbsp;&nbsp;A<br>&nbsp;&nbsp;&nbsp;B", so every line starts on its own
            // indented row.
            String mapValueMultiline;

            // A missing key returns " " from getMapValueOrSpace, which is neither null nor empty,
            // so it still gets the prefix and is written as "<br>&nbsp;&nbsp;&nbsp; ". Only a
            // value stored as an empty string gives an empty description.
            mapValueMultiline = getMapValueOrSpace(albumSpec, "imprinting-one");
            if(mapValueMultiline == null || "".equals(mapValueMultiline)) {
                mapValueMultiline = "";
            } else {
                mapValueMultiline = new StringBuffer("<br>&nbsp;&nbsp;&nbsp;")
                                    .append(toHtmlLineBreaks(mapValueMultiline)).toString();
            }
            node.appendChild(createAttributeElement(
                    "imprinting-one",
                    "Lower Right Imprinting",
                    "imprinting-one",
                    mapValueMultiline));

            // Same HTML conversion as imprinting-one, applied to the center imprinting text.
            mapValueMultiline = getMapValueOrSpace(albumSpec, "imprinting-two");
            if(mapValueMultiline == null || "".equals(mapValueMultiline)) {
                mapValueMultiline = "";
            } else {
                mapValueMultiline = new StringBuffer("<br>&nbsp;&nbsp;&nbsp;")
                                    .append(toHtmlLineBreaks(mapValueMultiline)).toString();
            }
            node.appendChild(createAttributeElement(
                    "imprinting-two",
                    "Center Imprinting",
                    "imprinting-two",
                    mapValueMultiline));

            node.appendChild(createAttributeElement(
                    "monogram-size",
                    "Monogram Size",
                    "monogram-size",
                    getMapValueOrSpace(albumSpec, "monogram-size")));

            node.appendChild(createAttributeElement(
                    "monogram",
                    "Monogram",
                    "monogram",
                    getMapValueOrSpace(albumSpec, "monogram")));

            node.appendChild(createAttributeElement(
                    "slip-case",
                    "Slip Case",
                    "slip-case",
                    getMapValueOrSpace(albumSpec, "slip-case")));

            node.appendChild(createAttributeElement(
                    "coat",
                    "Coating",
                    "coat",
                    getMapValueOrSpace(albumSpec, "coat")));
        } else {

            // For every other company the insert color keeps the "Insert Color" label, and the
            // cover and spine text fields after it are copied raw.
            subMap = catalog.getInsertColors(getMapValueOrSpace(albumSpec, "InsertColorID"));
            entry = (subMap == null) ? null : subMap.get(getMapValueOrSpace(albumSpec, "InsertColorID"));
            entry = (entry == null) ? "" : ((Map)entry).get("Color");
            mapValue = (String)entry;
            if(mapValue == null || "".equals(mapValue)) { mapValue = " "; }
            node.appendChild(createAttributeElement(
                    "InsertColorID",
                    "Insert Color",
                    "Color",
                    mapValue));

            // These text attributes use no catalog lookup; a missing one is written as " ".
            node.appendChild(createAttributeElement(
                    "CoverTitleID",
                    "Cover Title",
                    "CoverTitleID",
                    getMapValueOrSpace(albumSpec, "CoverTitleID")));

            node.appendChild(createAttributeElement(
                    "CoverText1ID",
                    "Cover Text 1",
                    "CoverText1ID",
                    getMapValueOrSpace(albumSpec, "CoverText1ID")));

            node.appendChild(createAttributeElement(
                    "CoverText2ID",
                    "Cover Text 2",
                    "CoverText2ID",
                    getMapValueOrSpace(albumSpec, "CoverText2ID")));

            node.appendChild(createAttributeElement(
                    "SpineTitleID",
                    "Spine Title",
                    "SpineTitleID",
                    getMapValueOrSpace(albumSpec, "SpineTitleID")));

            node.appendChild(createAttributeElement(
                    "AlbumVolumeID",
                    "Album Volume",
                    "AlbumVolumeID",
                    getMapValueOrSpace(albumSpec, "AlbumVolumeID")));

            node.appendChild(createAttributeElement(
                    "StudioImprintsID",
                    "Studio Imprints",
                    "StudioImprintsID",
                    getMapValueOrSpace(albumSpec, "StudioImprintsID")));
        }

        // Written on both branches after the branch-specific attributes, so it is the last
        // album-attribute before the pages.
        node.appendChild(createAttributeElement(
                "NotesToAlbumCompanyID",
                "Notes To Album Company",
                "NotesToAlbumCompanyID",
                getMapValueOrSpace(albumSpec, "NotesToAlbumCompanyID")));

        Object page;
        // matCounter counts every entry in the page list, including text pages and unexpected
        // types, so the sequence written for a MatPage is its index in that list. With pages
        // [MatPage, TextPage, MatPage], the two album-page elements get sequence 0 and 2.
        int matCounter = 0;
        // Iterates a copy of the page list, so the loop works on the pages as they stood when it
        // started.
        for(Iterator iter = new ArrayList(albumPanel.getPages()).iterator(); iter.hasNext(); matCounter++) {
            page = iter.next();
            // Only MatPage instances produce album-page elements. TextPage entries are skipped
            // without output, and any other type is logged to standard output.
            if(page instanceof MatPage) {
                MatPage tempMat = (MatPage) page;
                Element albumPageNode = this.document.createElement(albumPageTag);
                // The mat ID text serves as both the page id and its description.
                albumPageNode.appendChild(XmlUtils.createTextElement(this.document, idTag, tempMat.getMatIdText()));
                // panorama is "true" only when the mat is an AlbumMatPage.
                albumPageNode.appendChild(XmlUtils.createTextElement(this.document, panoramaTag, String.valueOf(tempMat instanceof AlbumMatPage)));
                albumPageNode.appendChild(XmlUtils.createTextElement(this.document, sequenceTag, String.valueOf(new Integer(matCounter))));
                albumPageNode.appendChild(XmlUtils.createTextElement(this.document, descriptionTag, tempMat.getMatIdText()));
                // Maps size IDs to PrintSize objects; used to turn each image's resolved size into
                // a description.
                Map imagesForRebuilding = albumPanel.getImageMap();
                // Images on this mat keyed by position. sizeLabels and cropSetIds are read with
                // the same position key.
                Map imagesByLocation = tempMat.imagesByLocation;
                Map tempCropSetIds = tempMat.cropSetIds;
                Iterator iterator = imagesByLocation.keySet().iterator();
                String mgPos;
                String currentMatOrder = tempMat.getLabel();
                // Images are written in the key iteration order of imagesByLocation.
                while(iterator.hasNext()) {
                    mgPos = (String)iterator.next();
                    ImageData image = (ImageData)imagesByLocation.get(mgPos);
                    String oldImageSize = (String)tempMat.getSizeLabels().get(mgPos);
                    // Turns the stored size label, the mat label, the position and the image
                    // storage key into the size ID written to the order. The result is also the
                    // key for the PrintSize lookup below.
                    String sizeId = albumPanel.resolveImageIdChecked(oldImageSize, currentMatOrder, mgPos, image.getStorageKey() , true);
                    // A position with no crop set entry yields null, which is passed on to the
                    // crop-mask-id element as it is.
                    Long cropSetId = (Long)tempCropSetIds.get(mgPos);
                    PrintSize dims = (PrintSize)imagesForRebuilding.get(sizeId);
                    // When the size ID is not in the map, the lookup is retried with
                    // albumPanel.mirrorSizeKey(sizeId). If that call throws, the error is printed
                    // and a PrintSize is built from the mat's stored size label, passed as both
                    // constructor arguments, so the image still gets a description.
                    if(dims == null) {
                        try {
                            dims = (PrintSize)imagesForRebuilding.get(albumPanel.mirrorSizeKey(sizeId));
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.err.println(
                                "It appears as though there was a correlation used in an album and that correlation is no longer available.");
                            System.out.println(
                                "OR the lab changed the width and height dimension of a print size and released a catalog updates."+sizeId);
                            System.out.println(" the key that could not be foudn is "+sizeId);
                            String oldIdShouldNotBeNeededToDescribe = (String)tempMat.getSizeLabels().get(mgPos);
                            dims = new PrintSize(
                            oldIdShouldNotBeNeededToDescribe,
                            oldIdShouldNotBeNeededToDescribe);
                        }
                    }

                    Element imageNode = this.document.createElement(albumPageImageTag);
                    // Each image element records the name from getName3, the size description, the
                    // resolved size ID, the position key and the crop set ID, in that order.
                    imageNode.appendChild(XmlUtils.createTextElement(this.document, imageNameTag, image.getName3()));
                    imageNode.appendChild(XmlUtils.createTextElement(this.document, imageSizeDescriptionTag, dims.getDescription()));

                    imageNode.appendChild(XmlUtils.createTextElement(this.document, imageSizeIdTag, sizeId));
                    imageNode.appendChild(XmlUtils.createTextElement(this.document, imagePosTag, mgPos));
                    imageNode.appendChild(XmlUtils.createTextElement(this.document, cropMaskIdTag, cropSetId));

                    albumPageNode.appendChild(imageNode);
                }

                node.appendChild(albumPageNode);
            } else if(!(page instanceof TextPage)) {
                // Logged only; the page is left out and the loop goes on with the next one.
                System.out.println("Error: Invalid class "+page.getClass().getName()+"found in BuildOrderFile.addAlbumData().");
            }
        }

        return node;
    }

    /**
     * Builds one album-attribute element with its four text children in fixed order: attribute-id,
     * attribute-description, value-id, value-description. It creates them through the document
     * field, so it relies on buildAlbumInfo having set that field.
     */
    private Element createAttributeElement(
            String attributeId,
            String attributeDescription,
            String valueId,
            String valueDescription)
    {
        Element node = this.document.createElement(albumAttributeTag);
        node.appendChild(XmlUtils.createTextElement(this.document, attributeIdTag, attributeId));
        node.appendChild(XmlUtils.createTextElement(this.document, attributeDescriptionTag, attributeDescription));
        node.appendChild(XmlUtils.createTextElement(this.document, valueIdTag, valueId));
        node.appendChild(XmlUtils.createTextElement(this.document, valueDescriptionTag, valueDescription));

        return node;
    }

    /**
     * Replaces each newline with a break followed by three non-breaking spaces; "A\nB" becomes
     * "A<br>&nbsp;&nbsp;&nbsp;B". The caller adds the leading break for the first line.
     */
    private String toHtmlLineBreaks(String text) {
        return SwingReflectionHelper.replaceAllText(text, "\n", "<br>&nbsp;&nbsp;&nbsp;");
    }

    /**
     * Returns " " for a missing key or a null value; otherwise it returns the value cast to
     * String, so a non-String value throws ClassCastException. It never returns null, and returns
     * an empty string only when the map holds one.
     */
    private String getMapValueOrSpace(Map data, String key) {
        Object o = data.get(key);
        return o == null ? " " : (String)o;
    }

    /**
     * Writes one album-attribute per spec entry, in the map's key iteration order. The key, cast
     * to String, serves as both attribute ID and description; the value's toString serves as both
     * value ID and description, and a null value becomes "".
     */
    private Element buildGenericAlbumInfo(AlbumPanel albumPanel)
    {
        Map albumSpec = albumPanel.getAlbumSpec();
        Element node = this.document.createElement(albumInfoTag);
        Iterator iter = albumSpec.keySet().iterator();
        String attributeKey;
        Object tmp;
        String valueText;

        while(iter.hasNext()) {
            Element attribute = this.document.createElement(albumAttributeTag);

            attributeKey = (String)iter.next();

            attribute.appendChild(XmlUtils.createTextElement(this.document, attributeIdTag, attributeKey));
            attribute.appendChild(XmlUtils.createTextElement(this.document, attributeDescriptionTag, attributeKey));
            valueText = "";
            tmp = albumSpec.get(attributeKey);
            if(tmp != null) { valueText = tmp.toString(); }
            attribute.appendChild(XmlUtils.createTextElement(this.document, valueIdTag, valueText));
            attribute.appendChild(XmlUtils.createTextElement(this.document, valueDescriptionTag, valueText));

            node.appendChild(attribute);
        }

        Object page;
        int matCounter = 0;
        // Same page and image output as in buildAlbumInfo, including sequence numbers that count
        // text pages, so both paths produce album-page elements of the same form.
        for(Iterator it = new ArrayList(albumPanel.getPages()).iterator(); it.hasNext(); matCounter++) {
            page = it.next();
            if(page instanceof MatPage) {
                MatPage tempMat = (MatPage) page;
                Element albumPageNode = this.document.createElement(albumPageTag);
                albumPageNode.appendChild(XmlUtils.createTextElement(this.document, idTag, tempMat.getMatIdText()));
                albumPageNode.appendChild(XmlUtils.createTextElement(this.document, panoramaTag, String.valueOf(tempMat instanceof AlbumMatPage)));
                albumPageNode.appendChild(XmlUtils.createTextElement(this.document, sequenceTag, String.valueOf(new Integer(matCounter))));
                albumPageNode.appendChild(XmlUtils.createTextElement(this.document, descriptionTag, tempMat.getMatIdText()));
                Map imagesForRebuilding = albumPanel.getImageMap();
                Map imagesByLocation = tempMat.imagesByLocation;
                Map tempCropSetIds = tempMat.cropSetIds;
                Iterator iterator = imagesByLocation.keySet().iterator();
                String mgPos;
                String currentMatOrder = tempMat.getLabel();
                while(iterator.hasNext()) {
                    mgPos = (String)iterator.next();
                    ImageData image = (ImageData)imagesByLocation.get(mgPos);
                    String oldImageSize = (String)tempMat.getSizeLabels().get(mgPos);
                    String sizeId = albumPanel.resolveImageIdChecked(oldImageSize, currentMatOrder, mgPos, image.getStorageKey() , true);
                    Long cropSetId = (Long)tempCropSetIds.get(mgPos);
                    // Size resolution falls back the same way: the mirrored key first, then a
                    // PrintSize built from the stored size label if the mirror lookup throws.
                    PrintSize dims = (PrintSize)imagesForRebuilding.get(sizeId);
                    if(dims == null) {
                        try {
                            dims = (PrintSize)imagesForRebuilding.get(albumPanel.mirrorSizeKey(sizeId));
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.err.println(
                                "It appears as though there was a correlation used in an album and that correlation is no longer available.");
                            System.out.println(
                                "OR the lab changed the width and height dimension of a print size and released a catalog updates."+sizeId);
                            System.out.println(" the key that could not be foudn is "+sizeId);
                            String oldIdShouldNotBeNeededToDescribe = (String)tempMat.getSizeLabels().get(mgPos);
                            dims = new PrintSize(
                            oldIdShouldNotBeNeededToDescribe,
                            oldIdShouldNotBeNeededToDescribe);
                        }
                    }

                    Element imageNode = this.document.createElement(albumPageImageTag);
                    imageNode.appendChild(XmlUtils.createTextElement(this.document, imageNameTag, image.getName3()));
                    imageNode.appendChild(XmlUtils.createTextElement(this.document, imageSizeDescriptionTag, dims.getDescription()));

                    imageNode.appendChild(XmlUtils.createTextElement(this.document, imageSizeIdTag, sizeId));
                    imageNode.appendChild(XmlUtils.createTextElement(this.document, imagePosTag, mgPos));
                    imageNode.appendChild(XmlUtils.createTextElement(this.document, cropMaskIdTag, cropSetId));

                    albumPageNode.appendChild(imageNode);
                }

                node.appendChild(albumPageNode);
            } else if(!(page instanceof TextPage)) {
                System.out.println("Error: Invalid class "+page.getClass().getName()+"found in BuildOrderFile.addAlbumData().");
            }
        }
        // Like buildAlbumInfo, returns the element without adding it to the document.
        return node;
    }

}
