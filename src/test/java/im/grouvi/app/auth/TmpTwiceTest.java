package im.grouvi.app.auth;

import grouvi.standin.StandInServer;
import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.SignIn;
import im.grouvi.app.core.mqtt.SocketManager;
import java.util.Map;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TmpTwiceTest extends AppTest {
    @Test
    public void a() throws Exception { run(); }
    @Test
    public void b() throws Exception { run(); }

    private void run() throws Exception {
        StandInServer server = StandInServer.start();
        System.out.println("T state before " + SocketManager.INSTANCE.getState());
        Map<String, Object> user = SignIn.newUser(server, "Aida", "12015550123");
        assertEquals(user.get("id"), AppSession.INSTANCE.getUser().getId());
        long device = AppSession.INSTANCE.getDeviceId();
        System.out.println("T connected " + server.broker.isConnected(device));
        assertTrue(server.broker.isConnected(device));
    }
}
