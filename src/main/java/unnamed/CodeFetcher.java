/*
 * Looks up a numeric code over HTTP on a background thread and reports the outcome back to the
 * controller. start launches the thread, and run picks one of two base URLs by the code's range,
 * reads the whole body into response, then posts a callback through controller.disp.callSerially.
 * Each callback first calls cancel, which closes the stream and connection and joins the worker.
 * It then either passes connectedCommand to hThrds or gives hErr a message chosen by the kind of
 * failure.
 */
package unnamed;

import WelnoLor.CC;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;

public final class CodeFetcher implements Runnable {
    private CC controller = null;
    private long code;
    /**
     * Grows by one character per byte read, so it holds partial text until the read loop ends.
     */
    private String response;
    private Thread worker;
    private HttpConnection connection;
    private InputStream input;

    /**
     * Shared instance passed to hThrds on success, so the controller can recognise a finished
     * lookup by this exact Command.
     */
    public static final Command connectedCommand = new Command("Connected", Command.SCREEN, 1);
    
    public CodeFetcher(CC cc, long codeNum) {
        this.response = "";
        this.controller = cc;
        this.code = codeNum;
    }

    public final void run() {
        try {
            String url;
            // codes in this range are resolved by a separate server
            if(code >= 0x22000000L && code <= 0x22FFFFFFL) {
                url = "http://www.jp.codelookup.example/v1/";
            } else {
                url = "http://www.sg.codelookup.example/v1/";
            }
            // The long is appended in decimal, not hex: code 0x22000001 is 570425345, so it goes
            // to the first URL with path 570425345. The final true asks for timeout exceptions,
            // which reach the IOException handler.
            this.connection = (HttpConnection) Connector.open(url + code, Connector.READ, true);
            int status;
            // Only 200 counts as success; any other status becomes an IOException whose message
            // the handler below can tell apart from transport errors.
            if((status = this.connection.getResponseCode()) == HttpConnection.HTTP_OK) {
                this.input = this.connection.openInputStream();
                int ch;
                // Each byte is cast straight to a char with no charset decoding, so multi-byte
                // text arrives as one char per byte.
                while((ch = this.input.read()) != -1) {
                    this.response += (char) ch;
                }
                this.input.close();
                this.connection.close();
                // The callback's state is fixed by the branch that posts it: 0 for success, 1 for
                // no connection, 2 for a security refusal, 3 for a bad HTTP status, 4 for other
                // I/O failures and 5 for an illegal argument. Each instance therefore only ever
                // takes one branch of its chain.
                this.controller.disp.callSerially(new Runnable() {
                	private int state = 0;

					public final void run() {
						// Closing and joining here means the controller hears the result only
						// after run has returned.
						cancel();
						if(state == 0){
							controller.hThrds(CodeFetcher.connectedCommand);
						} else if(state == 1){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please contact your operator.\n \n" + "ERR 003005a");
						} else if(state == 2){
							controller.hErr("Fail to connect to the internet.\n \n" + "Connection not allowed.\n \n" + "ERR 003006c");
						} else if(state == 3){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003007c");
						} else if(state == 4){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003008c");
						} else if(state == 5){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003010c");
						}
					}
				});
            } else {
                // The "HTTP: " prefix is what the IOException handler checks to pick state 3; for
                // example a 404 gives "HTTP: 404".
                throw new IOException("HTTP: " + status);
            }
        } catch (ConnectionNotFoundException cnfe) {
            // ConnectionNotFoundException is an IOException, so this handler must stay ahead of
            // the IOException one; it maps to state 1.
            this.controller.disp.callSerially(new Runnable() {
            	private int state = 1;

				public final void run() {
					cancel();
					if(state == 0){
						controller.hThrds(CodeFetcher.connectedCommand);
					} else if(state == 1){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please contact your operator.\n \n" + "ERR 003005a");
					} else if(state == 2){
						controller.hErr("Fail to connect to the internet.\n \n" + "Connection not allowed.\n \n" + "ERR 003006c");
					} else if(state == 3){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003007c");
					} else if(state == 4){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003008c");
					} else if(state == 5){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003010c");
					}
				}
			});
        } catch (SecurityException se) {
            // A SecurityException from Connector.open, such as a refused network permission, maps
            // to state 2.
            this.controller.disp.callSerially(new Runnable() {
            	private int state = 2;

				public final void run() {
					cancel();
					if(state == 0){
						controller.hThrds(CodeFetcher.connectedCommand);
					} else if(state == 1){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please contact your operator.\n \n" + "ERR 003005a");
					} else if(state == 2){
						controller.hErr("Fail to connect to the internet.\n \n" + "Connection not allowed.\n \n" + "ERR 003006c");
					} else if(state == 3){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003007c");
					} else if(state == 4){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003008c");
					} else if(state == 5){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003010c");
					}
				}
			});
        } catch (IOException ioe) {
            String message = ioe.getMessage();
            // Transport errors may carry a null message, so it is checked before startsWith; only
            // the status error thrown above gets state 3.
            if(message != null && message.startsWith("HTTP")) {
                this.controller.disp.callSerially(new Runnable() {
                	private int state = 3;

					public final void run() {
						cancel();
						if(state == 0){
							controller.hThrds(CodeFetcher.connectedCommand);
						} else if(state == 1){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please contact your operator.\n \n" + "ERR 003005a");
						} else if(state == 2){
							controller.hErr("Fail to connect to the internet.\n \n" + "Connection not allowed.\n \n" + "ERR 003006c");
						} else if(state == 3){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003007c");
						} else if(state == 4){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003008c");
						} else if(state == 5){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003010c");
						}
					}
				});
            } else {
                // Every other I/O failure, timeouts included, gets state 4.
                this.controller.disp.callSerially(new Runnable() {
                	private int state = 4;

					public final void run() {
						cancel();
						if(state == 0){
							controller.hThrds(CodeFetcher.connectedCommand);
						} else if(state == 1){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please contact your operator.\n \n" + "ERR 003005a");
						} else if(state == 2){
							controller.hErr("Fail to connect to the internet.\n \n" + "Connection not allowed.\n \n" + "ERR 003006c");
						} else if(state == 3){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003007c");
						} else if(state == 4){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003008c");
						} else if(state == 5){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003010c");
						}
					}
				});
            }
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException from Connector.open for a bad URL or mode maps to state
            // 5.
            this.controller.disp.callSerially(new Runnable() {
            	private int state = 5;

				public final void run() {
					cancel();
					if(state == 0){
						controller.hThrds(CodeFetcher.connectedCommand);
					} else if(state == 1){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please contact your operator.\n \n" + "ERR 003005a");
					} else if(state == 2){
						controller.hErr("Fail to connect to the internet.\n \n" + "Connection not allowed.\n \n" + "ERR 003006c");
					} else if(state == 3){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003007c");
					} else if(state == 4){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003008c");
					} else if(state == 5){
						controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003010c");
					}
				}
			});
        }
    }

    public final void start() {
        // The new thread is kept in worker so that cancel can join it.
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Releases the stream and connection, then blocks until the worker thread ends, so it must not
     * be called from inside run on the worker itself.
     */
    public final void cancel() {
        try {
            if(this.input != null) {
                this.input.close();
            }
            if(this.connection != null) {
                this.connection.close();
            }
            this.input = null;
            this.connection = null;
        } catch (IOException ioe) {
            this.input = null;
            this.connection = null;
        }
        if(this.worker != null) {
            try {
                // From a callback, join waits at most for run to return after posting.
                this.worker.join();
                this.worker = null;
            } catch (InterruptedException ie) {
                this.worker = null;
                // An interrupted join is reported as state 4. worker is already null, so the
                // cancel inside this callback skips the join and posts nothing more.
                this.controller.disp.callSerially(new Runnable() {
                	private int state = 4;

					public final void run() {
						cancel();
						if(state == 0){
							controller.hThrds(CodeFetcher.connectedCommand);
						} else if(state == 1){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please contact your operator.\n \n" + "ERR 003005a");
						} else if(state == 2){
							controller.hErr("Fail to connect to the internet.\n \n" + "Connection not allowed.\n \n" + "ERR 003006c");
						} else if(state == 3){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003007c");
						} else if(state == 4){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003008c");
						} else if(state == 5){
							controller.hErr("Fail to connect to the internet.\n \n" + "Please try again.\n \n" + "ERR 003010c");
						}
					}
				});
            }
        }
    }

    /**
     * The body with surrounding whitespace removed; it is empty before any byte is read and
     * complete only once the success callback has been posted.
     */
    public final String getResponse() {
        return this.response.trim();
    }
}
