package com.torberel.client.millers;

import com.torberel.client.FeatureFlags;
import com.torberel.utils.MonthNames;
import com.torberel.utils.PrintSize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Convenient lab web service
 */
public class LabWebService {
	public static final String UNIQUE_ID_KEY = "UniqueID";
	public static final String ORDER_ID_KEY = "OrderID";
	public static final String PORT_KEY = "port";
	public static final String ADDRESS_KEY = "address";
	
	public static final String LOGIN_URL = "http://www.acme.example/Support/Login.asp";
	
	/**
	 * Contacts the lab's orders url.
	 * 
	 * @param orderNumber the id to contact the lab with
	 * @return String[] containing the values parsed from the response, or null
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public static String[] fetchTorberelOrders(final String orderNumber) throws IOException, MalformedURLException {
		final String webPage = "http://www.acme.example/Support/TorberelGet.aspx?CustomerID=";
		return fetchOrderDetails(webPage, orderNumber);
	}
	
	/**
	 * Contacts the lab's proof url.
	 * 
	 * @param orderNumber the id to contact the lab with
	 * @return String[] containing the values parsed from the response, or null
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public static String[] fetchProofOrders(final String orderNumber) throws IOException, MalformedURLException {
		final String webPage = "http://www.acme.example/Support/labprintsproofGet.aspx?CustomerID=";
		return fetchOrderDetails(webPage, orderNumber);
	}

	/**
	 * Fires a request to the webpage and extracts the useful information from it.
	 * Returns null if a line reports an error or lacks the unique id.
	 * @param URL the website to connect to
	 * @param ID  the order/customer id of the web page
	 * @return String[] containing the four values of the success line, or null
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public static String[] fetchOrderDetails(final String URL, final String ID) throws IOException, MalformedURLException {
		if(ID == null)
			return null;

		String urlString = URL+ID;	
		final URL orders = new URL(urlString);
		final InputStream ordersInputStream = orders.openStream();
		final InputStreamReader isc = new InputStreamReader(ordersInputStream);
		final BufferedReader br = new BufferedReader(isc);
		try {

		String line = br.readLine();
		while(line != null)
		{
			if(line.indexOf("Error") != -1 || line.indexOf(LabWebService.UNIQUE_ID_KEY) == -1) //did an error occur
				return null;		
			if(line.indexOf("Success") != -1) //was it a success
			{
				final StringTokenizer token = new StringTokenizer(line,"&");

				//there should be 3 tokens
				if(token.countTokens() == 3)
				{
					final String[] values = new String[4];
					final HashMap <String, String> keyMap = new HashMap<String, String>();
					String value = token.nextToken();
					value = value.substring(value.indexOf("=")+1);
					values[0] = value;
					value = token.nextToken();
					value = value.substring(value.indexOf("=")+1);
					values[1] = value;
					value = token.nextToken();
					value = value.substring(value.indexOf("=")+1);
					final StringTokenizer addressToken = new StringTokenizer(value, ":");
					values[2] = addressToken.nextToken();
					values[3] = addressToken.nextToken();
					return values;
				}
			}

			line = br.readLine();
		}
		return null;
		} finally {
			br.close();
		}
	}
	/**
	 * Notifies the lab's database that the upload with the given unique order ID
	 * has been completed and is ready for processing.
	 * 
	 * @param uniqueID the unique id for this order upload
	 * @return String, the data returned from the lab
	 */
	public static String notifyUploadComplete(final String uniqueID) {
		return LabWebService.sendRequest("http://www.acme.example/support/labprintscomplete.aspx?UniqueID=", uniqueID);
	}
	
	/**
	 * Notifies the lab's database that the proof with the given unique order ID
	 * has been completed and is ready for processing.
	 * 
	 * @param uniqueID the unique id for this order upload
	 * @return String, the data returned from the lab
	 */
	public static String notifyProofComplete(final String uniqueID) {
		return sendRequest("http://www.acme.example/Support/labprintsproofcomplete.aspx?UniqueID=", uniqueID);
	}
	
	/**
	 * Notifies the lab that the submission of the order was a success.
	 * @param url the url to notify the lab with
	 * @param ID the order ID.
	 */
	public static String sendRequest(final String url, final String ID) {
		if(ID == null)
			return null;

		String printResult = "";
		String address = url+ID;
		InputStream is = null;
		try {
			is = new URL(address).openStream();
			final InputStreamReader isc = new InputStreamReader(is);
			final BufferedReader br = new BufferedReader(isc);

			String line = br.readLine();
			int i = 1;
			while(line != null)
			{
				printResult += " Response " + String.valueOf(i) + ": " + line;
				line = br.readLine();
				i++;
			}
			try { is.close(); isc.close(); br.close();}
			catch (Exception closeErr) {
				System.err.println(" THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAM AFTER NOTIFYING ACME THAT THE UPLOAD WAS COMPLETE " + closeErr);
			}
		}
		catch (Exception e) {
			String keyStr = FeatureFlags.getPhotographerId();			
			if (keyStr == null) keyStr = "NoKey";
			MonthNames.logError(keyStr + "ERROR TRYING TO REGISTER COMPLETED UPLOAD IN ACME DATABASE " + e);
			if (is != null) try { is.close(); } catch (IOException ignored) {}
			System.err.println("THERE WAS AN ERROR WHEN NOTIFYING ACME OF AN UPLOAD " + e);
			return null;
		}
		return printResult;
	}

	/**
	 * Checks the username and password with the lab. 
	 * @param username
	 * @param password
	 * @return true if username and password accepted successfully, else false
	 */
	public static boolean checkLogin(final String username, final String password) {
		if(username == null || password == null)
			return false;

		//encode the username && password
		final String encodedUserName = URLEncoder.encode(username);
		final String encodedPassword = URLEncoder.encode(password);		
		String loginUrl = LabWebService.LOGIN_URL+"?CustomerID="+encodedUserName+"&Password="+encodedPassword;

		InputStream is=null;
		try {		

			final URL url = new URL(loginUrl);			
			is = url.openStream();
			final InputStreamReader isc = new InputStreamReader(is);
			final BufferedReader br = new BufferedReader(isc);

			String line = br.readLine();
			while(line != null)
			{
				if(line.indexOf("Error") != -1) //did an error occur
					return false;					
				else if(line.indexOf("Success") != -1)
					return true;

				line = br.readLine();
			}
		}
		catch (Exception e) {
			return false;			
		}
		finally {
			if (is != null) try { is.close(); } catch (IOException ignored) {}
		}
		return false;
	}

	private static final Object[][] PAPER_SIZE_CODES = new Object[][] {
		{"1.75x2.5", new Integer(2)}, {"2.5x3.5", new Integer(4)},
		{"3.5x5", new Integer(262144)}, {"4x5", new Integer(8)},
		{"4x6", new Integer(16)}, {"5x5", new Integer(32)},
		{"5x7", new Integer(64)}, {"8x8", new Integer(128)},
		{"8x10", new Integer(256)}, {"10x10", new Integer(512)},
		{"10x13", new Integer(1024)}, {"11x14", new Integer(2048)},
		{"12x12", new Integer(524288)},
		{"10x20", new Integer(4096)}, {"16x20", new Integer(8192)},
		{"20x24", new Integer(16384)}, {"20x30", new Integer(32768)},
		{"24x30", new Integer(65536)}, {"30x40", new Integer(131072)},
		{"6x9", new Integer(1048576)}, {"8x12", new Integer(2097152)},
		{"10x15", new Integer(4194304)}, {"7x10", new Integer(8388608)}
	};
	public static int getPaperSizeCode(final PrintSize size)
	{
		final String sizeStr = size.formatDimensions();
		for(int i=0; i < PAPER_SIZE_CODES.length; i++)
		{
			if(sizeStr.equals(PAPER_SIZE_CODES[i][0]))
				return ((Integer) PAPER_SIZE_CODES[i][1]).intValue();
		}
		return -1;
	}
}
