package de.fwinkel.android_stunnel;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Stand-in for the stunnel wrapper that is not served: writes a stunnel configuration and PSK
 * file into the cache folder and runs Debian's stunnel4 with it.
 */
public class StunnelBuilder {
    private final Context context;
    private final StringBuilder services = new StringBuilder();
    private final StringBuilder secrets = new StringBuilder();
    private int acceptPort;

    public StunnelBuilder(Context context) {
        this.context = context;
    }

    public ServiceBuilder addService() {
        return new ServiceBuilder();
    }

    /**
     * Starts stunnel4 and waits up to 3 s for its local port to accept.
     */
    public Stunnel start() throws IOException {
        File dir = new File(context.getCacheDir(), "stunnel");
        dir.mkdirs();
        File psk = new File(dir, "psk.txt");
        Files.writeString(psk.toPath(), secrets);
        File conf = new File(dir, "stunnel.conf");
        Files.writeString(conf.toPath(), "foreground = yes\npid =\n" + services.toString().replace("@PSK@", psk.getPath()));
        Process process = new ProcessBuilder("stunnel4", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "stunnel.log")).start();
        for (int i = 0; i < 30; i++) {
            try (Socket ignored = new Socket("127.0.0.1", acceptPort)) {
                return new Stunnel(process);
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        process.destroy();
        throw new IOException("stunnel did not start, see " + dir);
    }

    public class ServiceBuilder {
        private final StringBuilder service = new StringBuilder("[service" + services.length() + "]\n");

        public ServiceBuilder client(boolean client) {
            service.append("client = ").append(client ? "yes" : "no").append('\n');
            return this;
        }

        public ServiceBuilder acceptLocal(int port) {
            acceptPort = port;
            service.append("accept = 127.0.0.1:").append(port).append('\n');
            return this;
        }

        public ServiceBuilder connect(String host, int port) {
            service.append("connect = ").append(host).append(':').append(port).append('\n');
            return this;
        }

        public ServiceBuilder ciphers(SSLCipher cipher) {
            service.append("ciphers = ").append(cipher.name()).append('\n');
            return this;
        }

        public ServiceBuilder pskSecrets(PreSharedKey key) {
            secrets.append(key.identity).append(':').append(key.key).append('\n');
            service.append("PSKsecrets = @PSK@\n");
            return this;
        }

        public StunnelBuilder apply() {
            services.append(service);
            return StunnelBuilder.this;
        }
    }
}
