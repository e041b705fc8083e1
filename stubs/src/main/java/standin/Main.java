/*
 * Stand-in Paper server: the console program. It starts a StandInServer in the working directory
 * (or the folder given as the only argument), so the jars in ./plugins are enabled, then hands
 * every line of standard input to StandInServer.console until "stop" or the end of the input, and
 * stops the server. Example session:
 *   join Alex op
 *   as Alex skarena wand
 *   skarena list
 *   stop
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** java -jar stubs/target/paper-standin.jar [server folder] */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = StandInServer.start(new File(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.console(line);
        }
        server.stop();
        // A plug-in may have left threads of its own running.
        System.exit(0);
    }
}
