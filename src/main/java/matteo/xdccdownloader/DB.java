package matteo.xdccdownloader;

/**
 * Class for saving database information.
 */
public class DB {

	/** Server name */
	String server;
	/** Channel name */
	String canale;
	/** Server url */
	String url_server;
	/** File list */
	String lista;
	/** If to remove query */
	boolean remove;

	/**
	 * Constructor.
	 * @param server The server to save.
	 * @param canale The channel to save.
	 * @param url_server The server's url to save.
	 * @param lista The file list to save.
	 */
	DB (String server, String canale, String url_server, String lista){
		this.server = server;
		this.canale = canale;
		this.url_server = url_server;
		this.lista = lista;
		// Entries start unflagged. Only a long-press in the list sets this, and only flagged
		// entries get a remove pair in the saved JSON.
		remove = false;
	}

}
