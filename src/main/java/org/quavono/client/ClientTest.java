/*
 * Boots the client app as a test subclass and runs it in relay proxy mode with stub audio and
 * codec classes, then keeps the main thread alive forever. After login, the test app requests the
 * station list. When the list arrives and no QSO is active, it connects to the station keyed
 * "*ECHOTEST*". Work posted to the main thread runs on one background executor thread.
 * ClientTest's delegate callbacks only print the current thread name, except loginComplete, which
 * asks AddrClient for the station list.
 */
package org.quavono.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quavono.transport.RTPControlPacket;
import org.quavono.transport.RTPDataPacket;

public class ClientTest implements AddrClient.AddrClientDelegate, PacketListener.PacketListenerDelegate {

	public static void main(String args[]) {
		// Called before runTests so that sharedInstance already holds a TestQuavoNoApp when
		// runTests fetches the app.
		TestQuavoNoApp.getInstance();
		
		ClientTest obj = new ClientTest();
		obj.runTests();
	}
	
	public ClientTest() {
	}
	
	public void runTests() {

		Config config = new Config();
		config.setMyCall("N0CALL");
		config.setPassword("PASSWORD");
		config.setLocation("Test");
		config.setProxyMode(Config.eProxyType.ELPROXY_TYPE_RELAY);
		config.setConfiguredProxyMode(Config.eProxyType.ELPROXY_TYPE_RELAY);
		
		QuavoNoApp theApp = QuavoNoApp.getInstance();
		// Starts the app with the fixed relay config and an audio handler whose playback and input
		// methods do nothing.
		theApp.startup(config, new TestAudioHandler(), null);
		
		// Just sit here and wait.
		while(true) {
			try {
				// The loop never exits. An interrupt is only printed, and waiting continues.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void callsignVerified(String theCallsign, InetSocketAddress theControlSockAddress,
			InetSocketAddress theDataSockAddress) 
	{
		System.out.println(Thread.currentThread().getName() + ": callsignVerified");
	}
	
	@Override
	public void errorOccurred(String err) {
		System.err.println(Thread.currentThread().getName() + ": errorOccurred: " + err);
	}
	
	@Override
	public void loginComplete(boolean success, String comment)
	{
		System.out.println(Thread.currentThread().getName() + ": loginComplete");
		AddrClient client = AddrClient.getInstance();
		// Passes itself as delegate, so stationListComplete below reports when the list is done.
		client.doStationList(this);
	}

	@Override
	public void stationListComplete(boolean success) {
		System.out.println(Thread.currentThread().getName() + ": stationListComplete");
	}
	
	@Override
	public void onControlPacket(RTPControlPacket thePacket) {
		System.out.println(Thread.currentThread().getName() + ": onControlPacket");
	}

	@Override
	public void onDataPacket(RTPDataPacket thePacket) {
		System.out.println(Thread.currentThread().getName() + ": onDataPacket");
	}

	@Override
	public void onRelayError(InetSocketAddress addr, int errCode, String errorMessage) {
		System.err.println(Thread.currentThread().getName() + ": onRelayError");
	}

	@Override
	public void onRelayPing(InetAddress address, boolean fSuccess) {
	}
	
	static class TestAudioHandler extends AudioHandler {

		@Override
		public void startInput() {
		}

		@Override
		public void stopInput() {
		}

		@Override
		public void startPlayback() {
		}

		@Override
		public void stopPlayback() {
		}

		@Override
		protected GSMBase createGSM() {
			// Supplies the codec stub, so no real GSM encoding or decoding takes place.
			return new TestGSM();
		}

		@Override
		public void playAudioBuffer(byte[] audioBuffer) {
		}

		@Override
		public void setUpAudioSession(elAudioPath audioPath, String audioStream) {
		}

		@Override
		public void setAudioPath(elAudioPath thePath) {
		}

	}
	
	static class TestGSM extends GSMBase {

		@Override
		public int gsmDecodeFrame(byte[] gsmData, int offset, byte[] signal) {
			// Always reports zero, whatever the input frame.
			return 0;
		}

		@Override
		public void gsmEncodeBlock(byte[] signal, int offset, byte[] gsmData) {
		}
		
		
	}
	
	static class TestQuavoNoApp extends QuavoNoApp {

		/**
		 * A single-thread executor runs posted runnables one at a time in submission order,
		 * standing in for a UI main thread.
		 */
		ExecutorService exec = Executors.newSingleThreadExecutor();
			
		private TestQuavoNoApp() {
			super();
			uiController = new UIController();
		}

		public static QuavoNoApp getInstance() {
			// Creates the instance only on first call. Later calls return whatever sharedInstance
			// already holds.
			if (sharedInstance == null) {
				sharedInstance = new TestQuavoNoApp();
			}

			return sharedInstance;
		}

		@Override
		public void postToMainThread(Runnable r) {
			exec.execute(r);
		}
		
		@Override
		public void stationListComplete(boolean fSuccess) {
			super.stationListComplete(fSuccess);
			
			// Connects only after a successful list fetch and only when no QSO is in progress, so
			// a refreshed list does not start a second connection.
			if (!this.isInQSO() && fSuccess) {
				StationEntry se = this.getLinkDir().getStationMap().get("*ECHOTEST*");
				// If the echo station is not listed, the lookup yields null and nothing is
				// connected.
				if (se != null) {
					this.getQsoManager().connectPeer(se.controlSockAddress, se.dataSockAddress, se.callsign);
				}
			}
		}
		
		@Override
		public void loginComplete(boolean fSuccess, String msg) {
			super.loginComplete(fSuccess, msg);
			// Requests the station list only after the base class has handled login. The answer
			// comes back through stationListComplete above.
			this.getLinkDir().doStationList(this);
		}
		
		@Override
		protected void saveConfig(Config config) {
		}

		@Override
		protected Config loadConfig() {
			return null;
		}

		@Override
		public void onNetworkModeSelected(Config.eProxyType mode,
				RelayClient.RelayServerInfo relayServer) {
			super.onNetworkModeSelected(mode, relayServer);
		}

		@Override
		protected boolean isOnCellularOnly() {
			// Reports a non-cellular network, so the direct-cellular alert path is never taken.
			return false;
		}

		@Override
		protected void showDirectCellularAlert() {
		}

	}


}
