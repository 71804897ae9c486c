/*
 * Integration tests for the TCP terminal protocol: each test connects as a terminal to the server
 * SocketThread starts, registers with a keepalive carrying a token from /api/getAccessToken, then
 * either answers commands the HTTP face endpoints send over the socket or checks replies to its
 * own messages. HTTP requests that wait for the terminal run on a background future, while the
 * test thread reads the command and writes the answer. Server messages carry a ten-digit total
 * length right after their opening key; messages to the server are raw JSON with no delimiter.
 * Each test uses its own uuid because the uuid maps are static and shared.
 */
package cn.dratelor.jovisionsocket.socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

/** The test acts as the terminal: it holds a socket to the device server and answers its commands. */
@SpringBootTest
@AutoConfigureMockMvc
class SocketServiceTest {
	@Autowired
	private MockMvc mvc;

	/**
	 * Started once for the class and never stopped; connect retries until its server socket is
	 * bound.
	 */
	@BeforeAll
	static void startDeviceServer() {
		new SocketThread().start();
	}

	private static Socket connect() throws Exception {
		// Retries every 100 ms and gives up after the 51st refused attempt, about five seconds in
		// all.
		for (int i = 0;; i++) {
			try {
				Socket terminal = new Socket("127.0.0.1", Integer.parseInt(System.getenv("TCP_Port")));
				terminal.setSoTimeout(10000);// a command that never comes fails the test
				return terminal;
			} catch (java.net.ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * No length prefix or separator is added, so the server must split the byte stream into
	 * messages itself, as the split write below checks.
	 */
	private static void send(Socket terminal, String json) throws Exception {
		terminal.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
	}

	/** Reads one {"dataLength":"NNNNNNNNNN","data":...} message: its length is in its first 25 characters. */
	private static JSONObject read(Socket terminal) throws Exception {
		// DataInputStream adds no buffering, so wrapping the stream anew on each call loses no
		// bytes between reads.
		DataInputStream in = new DataInputStream(terminal.getInputStream());
		byte[] head = new byte[25];
		in.readFully(head);
		// The prefix {"dataLength":" is exactly 15 characters, so characters 15 to 24 are the ten
		// digits of the whole message length in bytes, head included; for 0000000123 another 98
		// bytes are read after the 25 already held.
		byte[] message = new byte[Integer.parseInt(new String(head, 15, 10))];
		System.arraycopy(head, 0, message, 0, 25);
		in.readFully(message, 25, message.length - 25);
		return JSON.parseObject(new String(message, StandardCharsets.UTF_8));
	}

	/**
	 * Returns the data object of the server's reply, which carries code, retMsg, method and uuid.
	 */
	private static JSONObject keepalive(Socket terminal, String uuid, String token) throws Exception {
		send(terminal, "{\"method\":\"keepalive\",\"uuid\":\"" + uuid + "\",\"mac\":\"aa\",\"device_type\":1,"
				+ "\"timestamp\":\"1\",\"soft_version\":\"1\",\"token\":\"" + token + "\"}");
		return read(terminal).getJSONObject("data");
	}

	/** The token that /api/getAccessToken hands to this terminal. */
	private String token(String uuid) throws Exception {
		// The token must be fetched before the keepalive that presents it; it is read from
		// dataObject.token.
		String body = mvc.perform(post("/api/getAccessToken").content("{\"method\":\"accesstoken\",\"uuid\":\"" + uuid
				+ "\",\"device_key\":\"K\"}")).andReturn().getResponse().getContentAsString();
		return JSON.parseObject(body).getJSONObject("dataObject").getString("token");
	}

	/**
	 * Registers the uuid with a valid token and asserts code 0, so later commands for that uuid
	 * are sent to this socket.
	 */
	private Socket terminal(String uuid) throws Exception {
		Socket terminal = connect();
		assertEquals(0, keepalive(terminal, uuid, token(uuid)).getIntValue("code"));
		return terminal;
	}

	/**
	 * An 8 by 8 all-black JPEG: small, valid, and starting with the marker bytes FF D8.
	 */
	private static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Runs the request in the background, while the test acts as the terminal. */
	private CompletableFuture<String> perform(RequestBuilder request) {
		// Runs on the common pool; a checked exception is wrapped so the future completes
		// exceptionally and get rethrows it.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Sends the request, answers its command as the terminal, and returns the HTTP response's entity. */
	private JSONObject roundTrip(Socket terminal, RequestBuilder request, int errorcode,
			JSONObject[] command) throws Exception {
		// command is a one-slot array so the caller can inspect the command the server sent as
		// well as the returned entity.
		CompletableFuture<String> response = perform(request);
		command[0] = read(terminal).getJSONObject("data");
		Thread.sleep(500);// the controller listens for the answer only after it has sent the command
		// The answer echoes the command's method and index_id with the chosen errorcode; its uuid
		// is always T, whichever terminal is used.
		send(terminal, "{\"method\":\"" + command[0].getString("method") + "\",\"uuid\":\"T\",\"index_id\":"
				+ command[0].getJSONObject("param").getIntValue("index_id") + ",\"result\":{\"errorcode\":" + errorcode + "}}");
		// The HTTP body wraps the outcome with status and entity fields; the mapped terminal
		// result is under entity.errcode.
		JSONObject body = JSON.parseObject(response.get(10, TimeUnit.SECONDS));
		assertEquals(200, body.getIntValue("status"));
		return body.getJSONObject("entity");
	}

	/**
	 * After a valid keepalive, two sync requests split across writes each get a sync begin reply,
	 * and a token never issued gets -1003 for both keepalive and sync.
	 */
	@Test
	void keepaliveAndSyncAnswerAndATokenNotHandedOutIsRefused() throws Exception {
		try (Socket terminal = connect()) {
			String token = token("T-alive");
			JSONObject alive = keepalive(terminal, "T-alive", token);
			assertEquals("success", alive.getString("retMsg"));
			assertEquals("keepalive", alive.getString("method"));
			assertEquals("T-alive", alive.getString("uuid"));
			String sync = "{\"method\":\"sw_device_sync_data\",\"uuid\":\"T-alive\",\"token\":\"" + token + "\"}";
			send(terminal, sync + sync.substring(0, 20));// one write holds a whole message and the start of the next
			// The pause lets the server handle the first message before the rest of the second
			// arrives.
			Thread.sleep(300);
			send(terminal, sync.substring(20));
			for (int i = 0; i < 2; i++) {
				JSONObject synced = read(terminal).getJSONObject("data");
				assertEquals(0, synced.getIntValue("code"));
				assertEquals("sync begin", synced.getString("retMsg"));
			}

			// tok was never issued for this uuid, so it does not match the stored token and is
			// reported as expired.
			JSONObject expired = keepalive(terminal, "T-alive", "tok");
			assertEquals(-1003, expired.getIntValue("code"));
			assertEquals("token expired", expired.getString("retMsg"));
			send(terminal, "{\"method\":\"sw_device_sync_data\",\"uuid\":\"T-alive\",\"token\":\"tok\"}");
			assertEquals(-1003, read(terminal).getJSONObject("data").getIntValue("code"));
		}
	}

	@Test
	void addSendsTheImageAndAnswersWithTheTerminalsResult() throws Exception {
		try (Socket terminal = terminal("T-add")) {
			JSONObject[] command = new JSONObject[1];
			JSONObject entity = roundTrip(terminal, multipart("/api/sw_server_add_pic")
					.file(new MockMultipartFile("imageURLValue", "faces/face.jpg", "image/jpeg", jpeg()))
					.param("method", "sw_server_add_pic").param("serverId", "5").param("faceRcgName", "Alice")
					.param("faceID", "1001").param("gender", "1").param("uuid", "T-add"), 0, command);
			JSONObject param = command[0].getJSONObject("param");
			assertEquals("sw_server_add_pic", command[0].getString("method"));
			assertEquals(5, param.getIntValue("index_id"));
			assertEquals(JSON.parseObject("{\"name\":\"Alice\",\"gender\":1,\"card_id\":\"1001\"}"), param.getJSONObject("attribute"));
			// Decoded img_data begins with FF D8, which are -1 and -40 as signed bytes, so the
			// upload is sent as Base64 of the raw JPEG.
			assertArrayEquals(new byte[] { -1, -40 }, java.util.Arrays.copyOf(Base64.getDecoder().decode(param.getString("img_data")), 2));
			// The checksum is the MD5 of the Base64 text, not of the image bytes.
			assertEquals(DigestUtils.md5Hex(param.getString("img_data")), param.getString("jpegBase64MD5"));
			// Terminal errorcode 0 comes back with its success text and the same code.
			assertEquals(JSON.parseObject("{\"result\":\"人臉庫新增成功\",\"errorcode\":0}"), entity.getJSONObject("errcode"));
		}
	}

	@Test
	void updateMapsTheTerminalsErrorCode() throws Exception {
		try (Socket terminal = terminal("T-update")) {
			JSONObject[] command = new JSONObject[1];
			JSONObject entity = roundTrip(terminal, multipart("/api/sw_server_update_pic")
					.file(new MockMultipartFile("imageURLValue", "faces/face.jpg", "image/jpeg", jpeg()))
					.param("method", "sw_server_update_pic").param("serverId", "6").param("faceRcgName", "Bob")
					.param("faceID", "1002").param("gender", "0").param("uuid", "T-update"), -2004, command);
			assertEquals("sw_server_update_pic", command[0].getString("method"));
			assertEquals("Bob", command[0].getJSONObject("param").getJSONObject("attribute").getString("name"));
			// -2004 is reported with its matching message and the code unchanged.
			assertEquals(JSON.parseObject("{\"result\":\"無效的JPG圖檔格式\",\"errorcode\":-2004}"), entity.getJSONObject("errcode"));
		}
	}

	@Test
	void deleteReportsAnUnknownTerminalCodeAsUndefined() throws Exception {
		try (Socket terminal = terminal("T-del")) {
			JSONObject[] command = new JSONObject[1];
			JSONObject entity = roundTrip(terminal, multipart("/api/sw_server_del_pic")
					.param("method", "sw_server_del_pic").param("serverId", "7").param("uuid", "T-del"), -2100, command);
			// A delete command carries only index_id, taken from serverId, with no image or
			// attribute.
			assertEquals(JSON.parseObject("{\"method\":\"sw_server_del_pic\",\"param\":{\"index_id\":7}}"), command[0]);
			// A terminal code with no known message, -2100, is reported as -1000 with undefined
			// errcode.
			assertEquals(JSON.parseObject("{\"result\":\"undefined errcode\",\"errorcode\":-1000}"), entity.getJSONObject("errcode"));
		}
	}

	@Test
	void unknownOrDisconnectedUuidGivesServerError() throws Exception {
		// Registers T-gone then closes its socket; the pause gives the server time to see the
		// close.
		terminal("T-gone").close();
		Thread.sleep(300);
		// A uuid never registered and one whose socket has closed both give status 500 in the
		// body.
		for (String uuid : new String[] { "T-unknown", "T-gone" }) {
			String body = perform(multipart("/api/sw_server_del_pic").param("method", "sw_server_del_pic")
					.param("serverId", "7").param("uuid", uuid)).get(10, TimeUnit.SECONDS);
			assertEquals(500, JSON.parseObject(body).getIntValue("status"));
		}
	}

	@Test
	void aCommandTheTerminalNeverAnswersStopsWaiting() throws Exception {
		try (Socket terminal = terminal("T-silent")) {
			CompletableFuture<String> body = perform(multipart("/api/sw_server_del_pic").param("method", "sw_server_del_pic")
					.param("serverId", "8").param("uuid", "T-silent"));
			assertEquals(8, read(terminal).getJSONObject("data").getJSONObject("param").getIntValue("index_id"));
			// The terminal reads the command but never answers; the request still completes within
			// 40 seconds, with no errcode in its entity.
			assertNull(JSON.parseObject(body.get(40, TimeUnit.SECONDS)).getJSONObject("entity").get("errcode"));
		}
	}

	@Test
	void batchAddSendsOneCommandWithAnEntryPerFace() throws Exception {
		try (Socket terminal = terminal("T-batch")) {
			// Called directly rather than through perform: it must return before the terminal
			// answers, since the command is read only afterwards.
			mvc.perform(multipart("/api/sw_server_add_multiple_pic")
					.file(new MockMultipartFile("imageURLValue", "faces/a.jpg", "image/jpeg", jpeg()))
					.file(new MockMultipartFile("imageURLValue", "b.jpg", "image/jpeg", jpeg()))
					.param("userName", "Ann", "Ben").param("personNo", "11", "12").param("serverId", "21", "22")
					.param("genderId", "0", "1").param("method", "sw_server_add_multiple_pic").param("uuid", "T-batch"));
			JSONObject command = read(terminal).getJSONObject("data");
			assertEquals("sw_server_add_multiple_pic", command.getString("method"));
			JSONArray param = command.getJSONArray("param");
			assertEquals(2, param.size());
			// Entries keep the order of the parallel parameter lists, so the second pairs serverId
			// 22 with Ben, 12 and gender 1.
			assertEquals(22, param.getJSONObject(1).getIntValue("index_id"));
			assertEquals(JSON.parseObject("{\"gender\":1,\"name\":\"Ben\",\"card_id\":\"12\"}"), param.getJSONObject(1).getJSONObject("attribute"));

			send(terminal, "{\"method\":\"sw_server_add_multiple_pic\",\"uuid\":\"T-batch\",\"result\":"
					+ "[{\"index_id\":21,\"errorcode\":0},{\"index_id\":22,\"errorcode\":-2004}]}");
			Thread.sleep(300);// the batch answer is read before the next message: the session is still served
			assertEquals(0, keepalive(terminal, "T-batch", token("T-batch")).getIntValue("code"));
		}
	}

	@Test
	void batchDeleteSendsOneCommandPerId() throws Exception {
		try (Socket terminal = terminal("T-batch-del")) {
			// serverIds 31 and s32 each produce a command; s32 comes out as index_id 32.
			mvc.perform(multipart("/api/sw_server_del_multiple_pic").param("serverIds", "31", "s32")
					.param("method", "sw_server_del_multiple_pic").param("uuid", "T-batch-del"));
			// Each id gets its own single delete command, sent in request order.
			assertEquals(JSON.parseObject("{\"method\":\"sw_server_del_pic\",\"param\":{\"index_id\":31}}"), read(terminal).getJSONObject("data"));
			assertEquals(JSON.parseObject("{\"method\":\"sw_server_del_pic\",\"param\":{\"index_id\":32}}"), read(terminal).getJSONObject("data"));
		}
	}
}
