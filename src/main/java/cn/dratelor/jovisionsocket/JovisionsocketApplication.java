/*
 * Starts the Spring Boot context, prints the TCP and API settings read from environment variables,
 * then runs the socket listener. Unset variables print as null.
 */
package cn.dratelor.jovisionsocket;

import cn.dratelor.jovisionsocket.socket.SocketThread;

import javax.imageio.ImageIO;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class JovisionsocketApplication {
	
	static {
		// Runs once when the class loads, before main, so ImageIO registers readers and writers
		// from jars on the classpath.
		ImageIO.scanForPlugins();
	}

	public static void main(String[] args) {

		SpringApplication.run(JovisionsocketApplication.class, args);
		String API_Host = System.getenv("API_Host");
		String API_Port = System.getenv("API_Port");
		String API_Res = System.getenv("API_Res");

		String TCP_Host = System.getenv("TCP_Host");
		String TCP_Port = System.getenv("TCP_Port");

		System.out.println("\nJovisionsocket Application Version : 1.0.2");
		System.out.println(String.format("TCP Env : TCP_Host:%s ， TCP_Port:%s", TCP_Host, TCP_Port));
		System.out.println(
				String.format("API Env : API_Host:%s ， API_Port:%s ， API_Res:%s", API_Host, API_Port, API_Res));
		System.out.println("Update : 新增errcode -1000\n");
		// Calling run() rather than start() keeps the listener on the main thread, which blocks
		// here.
		new SocketThread().run();

	}

}
