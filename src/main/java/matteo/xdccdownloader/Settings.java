package matteo.xdccdownloader;

/**
 * class for showing settings
 */
public class Settings {

	//BACKEND
	/** cuncurrent_downloads */
	String cuncurrent_downloads;
	/** url_list */
	String url_list;
	/** url_news */
	String url_news;
	/** save_path */
	String save_path;
	/** commandToExecute */
	String commandToExecute;
	/** restore_downloads */
	boolean restore_downloads;
	/** url_powerscript */
	String url_powerscript;
	/** time_start_downloads */
	String time_start_downloads;
	/** time_stop_downloads */
	String time_stop_downloads;
	/** username_srv */
	String username_srv;
	/** list_cache */
	String list_cache;
	/** enable_scheduler */
	boolean enable_scheduler;

	//WEB
	/** conn_sslsrv */
	boolean conn_sslsrv;
	/** enable_authentication */
	boolean enable_authentication;
	/** web_username */
	String web_username;
	/** web_password */
	String web_password;
	/** enable_https */
	boolean enable_https;
	
	//MAIL
	/** enable_mail */
	boolean enable_mail;
	/** smtp_server */
	String smtp_server;
	/** smtp_port */
	String smtp_port;
	/** mail_user */
	String mail_user;
	/** mail_password */
	String mail_password;
	/** mail_to */
	String mail_to;

	//SEARCH
	/** search_powerscript */
	boolean search_powerscript;
	/** xdccfinderit_search */
	boolean xdccfinderit_search;
	/** protinus_search */
	boolean protinus_search;
	/** sunxdcc_search */
	boolean sunxdcc_search;
	/** ixirc_search */	
	boolean ixirc_search;
	/** gfind_search */
	boolean gfind_search;
	/** gfind_custom_search */
	boolean gfind_custom_search;
	/** ircbot_search */
	boolean ircbot_search;

	//IRC
	/** nickserv_pw */
	String nickserv_pw;
	/** nickserv_mail */
	String nickserv_mail;

	//OTHER
	/** personal_list */
	String personal_list;
	
}
