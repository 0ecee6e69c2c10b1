package matteo.xdccdownloader;

/**
 * class to show download information in the list view.
 */
public class Download {
	
	/** filename */	
	String filename;
	/** server */
	String server;
	/** channel */
	String canale;
	/** bot */
	String bot;
	/** download */
	String download;
	/** percentage */
	int percentuale;
	/** download status */
	String status;
	/** status image */
	String statusImg;
	/** label stop */
	String stop;
	/** label resume */
	String resume;
	/** label pause */
	String pause;
	/** label erase */
	String erase;

	/**
	 * Argument order differs from field order: statusImg comes last, after the stop, resume, pause
	 * and erase labels, so callers must pass it there.
	 */
	Download(String filename, String server, String canale, String bot, String download, int percentuale,String status, String stop, String resume, String pause, String erase, String statusImg){
		this.filename = filename;
		this.server = server;
		this.canale = canale;
		this.bot = bot;
		this.download = download;
		this.percentuale = percentuale;
		this.status = status;
		this.statusImg = statusImg;
		this.stop = stop;
		this.resume = resume;
		this.pause = pause;
		this.erase = erase;
	}
}
