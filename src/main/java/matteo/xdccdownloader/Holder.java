package matteo.xdccdownloader;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * This class holds all main variables and method for the xdcc manager functionality.
 * It extends Application.
 */
public class Holder extends Application {

	/** list of searches */
	LinkedList<Search> listaRicerca = new LinkedList<Search>();	
	/** list of personal database */
	LinkedList<DB> listaDB = new LinkedList<DB>();	

	/** settings object */
	Settings settings;

	/** hostname of xdcc manager server */
	String hostname = "";
	/** port of xdcc manager server */
	String port = "";
	/** username of xdcc manager user */
	String username = "";
	/** password of xdcc manager user */
	String password = "";

	/** true if there is the password */
	boolean withPassword;

	/** version of xdcc manager */
	String version;

	/** true if xdcc manager is pro */
	boolean pro = false;

	/** true if xdcc manager is in limit mode */
	boolean isLimit = false;

	/** https or http */
	String conn_type;

	/** input stream */
	InputStream in = null;
	/** url */
	URL url = null;

	/** get image from extention **/
	public String getImageExt(String ext){

		// Matching is exact and case-sensitive, so "AVI" or ".avi" gets the none image. The result
		// is a drawable id written as a string.
		String img;

		if (ext.equals("avi")) {
			img = String.valueOf(R.drawable.avi);
		}
		else if (ext.equals("iso")){
			img = String.valueOf(R.drawable.iso);
		} 
		else if (ext.equals("mkv")){ 
			img = String.valueOf(R.drawable.mkv);
		}
		else if (ext.equals("mov")){              
			img = String.valueOf(R.drawable.mov);		
		}
		else if (ext.equals("mp3")){            
			img = String.valueOf(R.drawable.mp3);
		}
		else if (ext.equals("mp4")){                
			img = String.valueOf(R.drawable.mp4);
		}
		else if (ext.equals("mpg") || ext.equals("mpeg")){            
			img = String.valueOf(R.drawable.mpg);                 
		}
		else if (ext.equals("srt")|| ext.equals("txt")){                 
			img = String.valueOf(R.drawable.note);
		}
		else if (ext.equals("dos") || ext.equals("bat") || ext.equals("exe") || ext.equals("apk") || ext.equals("app") || ext.equals("pkg") || ext.equals("dmg")){          
			img = String.valueOf(R.drawable.option);		             
		}
		else if (ext.equals("pdf")){            
			img = String.valueOf(R.drawable.pdf);		
		}

		else if (ext.equals("rar")){                
			img = String.valueOf(R.drawable.rar);
		}

		else if (ext.equals("7z")){              
			img = String.valueOf(R.drawable.sevenz);		
		}

		else if (ext.equals("wav")){            
			img = String.valueOf(R.drawable.wav);
		}
		else if (ext.equals("wmv")){  
			img = String.valueOf(R.drawable.wmv);
		}
		else if (ext.equals("zip")){                
			img = String.valueOf(R.drawable.zip);
		}
		else{
			img = String.valueOf(R.drawable.none);
		}

		return img;
	}

	/**
	 * This method prepares the database of the user after update or modify.
	 * 
	 * @param dbEl If dbEl is not null, must add the element to the database.
	 * @return String of text that contain database information in json format.
	 */
	public String prepareJsonPersonalDB(DB dbEl){

		//create json to send
		//a prefix [ is necessary
		String dbtext = "[";

		//counter to cycle in the action list
		int number = 0;

		// Each entry gets a 1-based number prefix on four name/value pairs. For example, entry 2
		// gives "2_server_name", "2_channel", "2_server_url" and "2_list_url".
		int numberList = listaDB.size();

		for(int i=0; i < numberList; i++)
		{
			// number keeps the last entry's index after the loop, so dbEl and the empty trailer
			// continue the sequence. With 2 entries, dbEl is 3 and the trailer is 4.
			number = i + 1;

			dbtext = dbtext+"{\"name\":\""+ number +"_server_name\",\"value\":"+JSONObject.quote(listaDB.get(i).server)+"},";
			dbtext = dbtext+"{\"name\":\""+ number +"_channel\",\"value\":"+JSONObject.quote(listaDB.get(i).canale)+"},";
			dbtext = dbtext+"{\"name\":\""+ number +"_server_url\",\"value\":"+JSONObject.quote(listaDB.get(i).url_server)+"},";
			dbtext = dbtext+"{\"name\":\""+ number +"_list_url\",\"value\":"+JSONObject.quote(listaDB.get(i).lista)+"},";

			// The remove pair is written only for flagged entries. Unflagged ones omit it entirely
			// rather than sending "off".
			if (listaDB.get(i).remove){
				dbtext = dbtext+"{\"name\":\""+ number +"_remove_list\",\"value\":\"on\"},";
			}

		}

		if (dbEl != null){
			//add the new element
			number = number + 1;

			dbtext = dbtext+"{\"name\":\""+ number +"_server_name\",\"value\":"+JSONObject.quote(dbEl.server)+"},";
			dbtext = dbtext+"{\"name\":\""+ number +"_channel\",\"value\":"+JSONObject.quote(dbEl.canale)+"},";
			dbtext = dbtext+"{\"name\":\""+ number +"_server_url\",\"value\":"+JSONObject.quote(dbEl.url_server)+"},";
			dbtext = dbtext+"{\"name\":\""+ number +"_list_url\",\"value\":"+JSONObject.quote(dbEl.lista)+"},";
		}

		//add the empty element to prevent empty array
		number = number + 1;

		dbtext = dbtext+"{\"name\":\""+number+"_server_name\",\"value\":\"\"},";
		dbtext = dbtext+"{\"name\":\""+number+"_channel\",\"value\":\"\"},";
		dbtext = dbtext+"{\"name\":\""+number+"_server_url\",\"value\":\"\"},";			
		dbtext = dbtext+"{\"name\":\""+number+"_list_url\",\"value\":\"\"}]";

		return dbtext;

	}

	/**
	 * This method send personal db information to Xdcc Manager server.
	 * 
	 * @param dbtext The string text to send in json format.
	 * @return false if the server could not be reached.
	 */
	public boolean sendDBData(String dbtext){

		//client
		HttpClient httpClient = new DefaultHttpClient();
		boolean sent = true;

		//login post
		HttpPost httpPost = getHttpPost();

		//execute login
		try {

			// getHttpPost returns null without a password, so login runs only here. The same
			// client then sends the save request, carrying any session cookie that the login set.
			if (withPassword){
				httpClient.execute(httpPost);
			}

			//URL where to save the db
			HttpPost postURL = new HttpPost(conn_type + "://" +hostname+":"+port+"/save_customdb_json"); 

			//add the data to newAction array list
			List<NameValuePair> newAction = new ArrayList<NameValuePair>();
			// The whole JSON text travels as the single form field "query".
			newAction.add(new BasicNameValuePair("query",dbtext));		

			try {
				//form post action -> request
				postURL.setEntity(new UrlEncodedFormEntity(newAction));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			//save db data
			httpClient.execute(postURL);

		} catch (IOException e) {
			// Failures are printed, and the result tells the caller that the save did not reach
			// the server.
			e.printStackTrace();
			sent = false;
		}

		//close the connection
		httpClient.getConnectionManager().shutdown(); 
		return sent;
	}

	/**
	 * Create the http post to xdcc manager server to authenticate.
	 * 
	 * @return HttpPost The login http post for Xdcc Manager server.
	 */
	public HttpPost getHttpPost(){

		// This stays null when withPassword is false, so callers must check withPassword before
		// executing it.
		HttpPost httpPost = null;

		// if there is the password create the http post to login to xdcc manager server.
		if (withPassword){

			httpPost = new HttpPost(conn_type + "://" +hostname+":"+port+"/login");

			//add the data to newAction array list
			List<NameValuePair> newAction = new ArrayList<NameValuePair>();
			newAction.add(new BasicNameValuePair("username",username));		
			newAction.add(new BasicNameValuePair("password",password));	

			try {
				//form post action -> request
				httpPost.setEntity(new UrlEncodedFormEntity(newAction));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}			
		}

		return httpPost;

	}	
}
