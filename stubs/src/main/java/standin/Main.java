// Stand-in host: the console program that is the server (own code, not the real server's).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class Main {
	public static void main(String[] args) throws Exception {
		boolean clearLag = false;
		File dir = new File(System.getProperty("user.dir"));
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--clearlag")) {
				clearLag = true;
			}
			// --updates DIR: update-service stand-in, with the Updater pointed at it
			if (args[i].equals("--updates") && i + 1 < args.length) {
				UpdateService.start(new File(dir, args[++i]), new File(dir, "plugins"));
			}
		}
		final Host host = new Host(dir);
		host.start(clearLag);
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					host.tick(1);
				} catch (Throwable t) {
					host.error("Tick failed", t);
				}
			}
		}, 50, 50);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			host.line(line);
		}
		timer.cancel();
		host.stop();
		System.exit(0);
	}
}
