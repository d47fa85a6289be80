/*
 * Adapts the inherited WebKitJava view to BrowserControl by mapping each control call onto an
 * inherited method, and it listens to its own hyperlinks. An activated link is not loaded here.
 * Its URL, with a session id added by the hosting panel when that returns one, goes to every
 * registered NavigationListener in registration order, except URLs containing "formsubmit=true".
 */
package com.torberel.client.webalbum.browser;

import com.torberel.client.webalbum.AlbumHostingPanel;

import java.awt.Frame;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.dm.webkit.WebKitJava;

public class WebKitBrowser extends WebKitJava implements HyperlinkListener, BrowserControl{

	private ArrayList listeners;

	public WebKitBrowser(Frame f, AlbumHostingPanel session){
		super(f);
		listeners = new ArrayList();
		// Set before the listener is registered, because hyperlinkUpdate dereferences it on each
		// activated link.
		this.session = session;
		this.addHyperlinkListener(this);
	}
	
	@Override
	public void forward(){
		sendMessage(6);
	}

	@Override
	public void back(){
		sendMessage(5);
	}

	@Override
	public void stop(){
		sendMessage(4);
	}

	@Override
	public void refresh(){
		reload();
	}

	@Override
	public void loadUrl(String url) {
		loadURL(url);
	}
	
	@Override
	public void setURL(URL url) {
		// Goes through the string form, so both URL setters end in the same inherited loadURL
		// call.
		loadUrl(url.toString());
	}
	
	@Override
	public String getHtml(){
		return super.getHTMLSource();
	}




	//listeners

	public void addListener(NavigationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(NavigationListener listener) {
		listeners.remove(listener);
	}

	public boolean hasListener(NavigationListener listener) {
		return listeners.contains(listener);
	}

	public void notifyListeners(URL url) {
		for(NavigationListener nl : (ArrayList<NavigationListener>)listeners) {
			nl.navigate(url);
		}
	}

	//hyperlink listener

	private AlbumHostingPanel session;

	@Override
	public void hyperlinkUpdate(HyperlinkEvent hle) {

		if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			// A null result means no session id was added; the original link URL is then used.
			URL nurl = session.appendSessionId(hle.getURL());

			URL url = null;
			if(nurl != null){
				url = nurl;
			}else{
				url = hle.getURL();
			}

			if(url.toString().indexOf("formsubmit=true") != -1){
				//form submissions are left alone
			}else{
				notifyListeners(url);   //notify our listeners that the following url is next...
			}
		}

	}


}
