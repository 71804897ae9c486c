/*
 * Background thread that listens on a TCP port and hands each accepted connection to its own
 * SocketService thread, so one terminal's session never blocks another's accept. The port comes
 * from the TCP_Port environment variable, or 6060 when it is unset. Two static maps keyed by
 * terminal uuid, one for sockets and one for tokens, are shared with other code across threads.
 */
package cn.dratelor.jovisionsocket.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocketThread extends Thread {
	/**
	 * Concurrent map, since each SocketService thread and the HTTP side may touch it at once.
	 */
	public static Map<String, Socket> socketMap = new ConcurrentHashMap<>();// 機台uuid對應socket
	public static Map<String, String> tokenMap = Collections.synchronizedMap(new HashMap<>());// 機台uuid對應getAccessToken發出的token

	@Override
	public void run() {
		String TCP_Port = System.getenv("TCP_Port");//讀取環境變數
		if (TCP_Port == null) {//如果環境變數無值
			TCP_Port = "6060";//預設TCP_Port
		}
		// The server socket is closed by try-with-resources once bind or accept throws and the
		// loop is left.
		try (ServerSocket serverSocket = new ServerSocket(Integer.parseInt(TCP_Port))) {
			while (true) {
				Socket socket = serverSocket.accept();// 每台機台連線開一條SocketService
				new SocketService(socket).start();
			}
		} catch (IOException e) {
			System.out.println("SocketThread run() Error");
			e.printStackTrace();
		}
	}
}
