// Replaces nothing in the client: the stub servers' path from a stub station back to the app
// (direct UDP, the relay or a proxy connection). Port 5198 = RTP data, 5199 = RTCP control.
interface Route { void toClient(java.net.InetAddress stationIp, int port, byte[] packet); }
