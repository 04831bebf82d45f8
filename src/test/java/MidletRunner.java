import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator, headless, the way the host runs the game: GMidlet is
 * started from the JAD, and the test class is loaded by the MIDlet's own class loader, so it sees
 * the same classes, statics and resources as the running program. Its static methods are the
 * device side: keys, the host pausing and starting the MIDlet, and the URLs handed to the device.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    private static MIDletClassLoader loader;
    private static MicroEmulator host;
    /** URLs the MIDlet handed to the device through platformRequest */
    public static final List<String> requests = new Vector<String>();

    public MidletRunner(Class<?> testClass) throws Exception {
        super(start().loadClass(testClass.getName()));
    }

    private static synchronized MIDletClassLoader start() throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/gmidlet.jad", "GMidlet"});
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // JUnit and this class stay the parent's, so the runner finds the test's annotations;
            // so do the bases of the accessors that the JDK generates for repeated reflection
            for (String name : new String[] {"org.junit.Test", "org.junit.Assert", "org.junit.runner.RunWith",
                    "MidletRunner", "jdk.internal.reflect.ConstructorAccessorImpl",
                    "jdk.internal.reflect.MethodAccessorImpl"}) {
                loader.disableClassPreporcessing(name);
            }
            // the tests begin once the first start has reached the title
            Field state = loader.loadClass("Ui").getDeclaredField("state");
            state.setAccessible(true);
            for (int i = 0; i < 300 && state.getInt(null) < 1; i++) {
                Thread.sleep(50);
            }
            host = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                    new Class[] {MicroEmulator.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                            if (m.getName().equals("platformRequest")) {
                                requests.add((String) args[0]);
                            }
                            return m.invoke(host, args);
                        }
                    }));
        }
        return loader;
    }

    /** Starts a new GMidlet, as the device does when the user opens the game again. */
    public static void launch() throws Exception {
        Method start = host.getClass().getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(host, loader.loadClass("GMidlet"), null);
    }

    public static void key(int code, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    /** The host pauses the MIDlet, as for an incoming call. */
    public static void hostPause() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }
}
