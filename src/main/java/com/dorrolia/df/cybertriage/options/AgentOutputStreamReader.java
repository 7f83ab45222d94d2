package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.utils.DialogUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.sleuthkit.datamodel.Content;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Class to read output from an agent's stream and write each line to the
 * command log.
 */
public class AgentOutputStreamReader extends Task<Void> {

	private static final Logger CMD_LOGGER = LoggerFactory.getLogger("command_log");
	private static final Logger LOGGER = LoggerFactory.getLogger(AgentOutputStreamReader.class);

	private InputStream is;

	private String baseFileName = null;
	private OutputStream os = null;
	private int counter;
	private String currentFileName = null;
	private Content dataSource = null;
	private String hostName = null;
	private long timestamp = 0;
	private boolean doStandalone = false;

	private final boolean debugPrint = false;
	private List<Thread> threadList = null;

	/**
	 * With no output file name, no file is opened and the file-related fields keep their defaults.
	 * Lines are only written to the command log.
	 */
	AgentOutputStreamReader(InputStream is) throws IOException {
		this(is, null, null, null, 0, false);
	}

	/**
	 * Constructs an AgentOutputStreamReader object.
	 *
	 * @param is The InputStream object to use to read the results from
	 * @param outputFileName Base file name for the output file. The current
	 * iteration count will be added to the file name when creating the file.
	 * @param dataSource Content object representing the data source
	 * @param hostName Host name of the data source
	 * @param timestamp Timestamp to associate with the data source
	 * @param doStandalone Flag indicating if a new data source should be created
	 * for the results
	 * @throws IOException if the output file could not be opened
	 */
	public AgentOutputStreamReader(InputStream is, String outputFileName,
			Content dataSource, String hostName, long timestamp, boolean doStandalone) throws IOException {

		this.updateTitle("Parsing Output");

		this.is = is;

		// The file fields are set only when a base name is given. Without one, os and threadList
		// stay null.
		if (outputFileName != null) {
			this.dataSource = dataSource;
			this.hostName = hostName;
			this.timestamp = timestamp;
			this.doStandalone = doStandalone;

			this.baseFileName = outputFileName;
			this.counter = 0;

			// The counter is appended to the base name. For example, base "out" gives "out_0", and
			// counter becomes 1 once the file is open.
			this.currentFileName = outputFileName + "_" + counter;

			// If the file cannot be created, the IOException leaves the constructor and the
			// counter is not incremented.
			this.os = new FileOutputStream(currentFileName);
			counter++;

			this.threadList = new ArrayList<>();
		}
	}

	@Override
	public Void call() {

		try {

			PrintWriter pw = null;
			if (this.os != null) {
				pw = new PrintWriter(this.os);
			}

			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			String line;

			CMD_LOGGER.info("Beginning parsing Disk image");
			boolean progress = false;
			// Reads until the stream ends. Passing the line as a "{}" argument keeps braces inside
			// the line from being read as placeholders.
			while ((line = br.readLine()) != null) {
				CMD_LOGGER.info("{}", line);
				if (pw != null) {
					pw.println(line);
				}
			}
			if (pw != null) {
				pw.close();
			}

		} catch (SocketException ex) {
			// SocketException must be caught before IOException because it is a subclass. The
			// alert is shown through runLater because call() runs off the FX thread.
			Platform.runLater(() -> DialogUtils.newExceptionAlert(
				"Cyber Triage Error",
				"Lost connection to remote collection tool", 
				ex).show());
			LOGGER.error("Disk image parser error", ex);
		} catch (IOException ioe) {
			Platform.runLater(() -> DialogUtils.newExceptionAlert(
					"Cyber Triage",
					ioe).show());
			LOGGER.error("Disk image parser error", ioe);
		}

		// Always returns null. Failures are reported by dialog and log, so the task itself never
		// fails.
		return null;
	}
}
