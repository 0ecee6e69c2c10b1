package matteo.xdccdownloader;

/**
 * class to show search information in the list view.
 */
public class Search {
	
	/** filename */
	String filename;
	/** server */
	String server;
	/** channel */
	String canale;
	/** Bot */
	String bot;
	/** download */
	String download;
	/** dimension */
	String dim;
	/** pack number */
	String number;
	/** extension */
	String ext;
	
	/**
	 * The parameter order differs from field order: ext comes second. dim and number are passed as
	 * strings, unparsed.
	 */
	Search(String filename, String ext, String server, String canale, String bot, String dim,String number, String download){
		this.filename = filename;
		this.server = server;
		this.canale = canale;
		this.bot = bot;
		this.dim = dim;
		this.number = number;
		this.download = download;
		this.ext = ext;
	}

}
