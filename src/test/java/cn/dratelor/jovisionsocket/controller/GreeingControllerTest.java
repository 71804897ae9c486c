/*
 * Spring Boot integration tests that drive the HTTP endpoints through MockMvc. One checks the
 * access token reply and the -1001 code for a body that is not JSON. The other starts a local HTTP
 * server on API_Port to catch the attendance record the face push endpoint forwards, checks how
 * each pushed field is renamed, and expects -1001 once that server is stopped.
 */
package cn.dratelor.jovisionsocket.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class GreeingControllerTest {
	@Autowired
	private MockMvc mvc;

	@Test
	void tokenIsHandedOutAndBadBodyIsRefused() throws Exception {
		// The reply wraps its result in code and dataObject; code 0 means the token was issued.
		String body = mvc.perform(post("/api/getAccessToken").contentType(MediaType.APPLICATION_JSON)
				.content("{\"method\":\"accesstoken\",\"uuid\":\"T1\",\"device_key\":\"K1\",\"device_type\":1,"
						+ "\"mac\":\"aa:bb\",\"timestamp\":1}"))
				.andExpect(jsonPath("$.code").value(0)).andReturn().getResponse().getContentAsString();
		JSONObject data = JSON.parseObject(body).getJSONObject("dataObject");
		assertEquals("T1", data.getString("uuid"));
		assertEquals("aa:bb", data.getString("mac"));
		// Only the prefix is checked: the token starts with the uuid followed by the device_key,
		// here T1 then K1.
		assertTrue(data.getString("token").startsWith("T1K1"));
		// Despite its name, tcp_port holds a full push URL built from the TCP_Host and TCP_Port
		// environment variables, so both must be set for this to pass.
		assertEquals(String.format("http://%s:%s/api/face/push", System.getenv("TCP_Host"), System.getenv("TCP_Port")),
				data.getString("tcp_port"));

		// A body that is not JSON is answered with code -1001 in the JSON reply.
		mvc.perform(post("/api/getAccessToken").contentType(MediaType.APPLICATION_JSON).content("not json"))
				.andExpect(jsonPath("$.code").value(-1001));
	}

	@Test
	void pushedRecordIsForwardedToTheAttendanceApi() throws Exception {
		// Each request the stub receives is queued as its path, one space, then the raw body, so
		// the test can split the two apart.
		BlockingQueue<String> forwarded = new LinkedBlockingQueue<>();
		// The stub binds to API_Port, the port the push endpoint is expected to forward records
		// to.
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getenv("API_Port"))), 0);
		api.createContext("/", exchange -> {
			forwarded.add(exchange.getRequestURI().getPath() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Status 200 with length -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		api.start();
		// Reused below: a push with no temperature, host, name or image, only the face box.
		String withoutTemperature = "{\"method\":\"sw_face_compare_push\",\"uuid\":\"T1\",\"data\":{\"attribute\":{},"
				+ "\"data\":{\"x\":1,\"y\":2,\"w\":3,\"h\":4}}}";
		try {
			mvc.perform(post("/api/face/push").contentType(MediaType.APPLICATION_JSON)
					.content("{\"method\":\"sw_face_compare_push\",\"uuid\":\"T1\",\"host\":\"127.0.0.1\",\"data\":{"
							+ "\"capture_time\":\"2026-12-10 08:00:00\",\"match_score\":91,\"face_name\":\"Alice\","
							+ "\"face_num\":\"1001\",\"img_data\":\"/9j/AA\",\"temperature\":{\"realtime_t\":\"36.6\"},"
							+ "\"attribute\":{\"gender\":1},\"data\":{\"x\":1,\"y\":2,\"w\":3,\"h\":4}}}"))
					.andExpect(jsonPath("$.code").value(0));
			// poll gives null after five seconds if nothing was forwarded, and the split then
			// throws; the limit of 2 keeps spaces inside the body.
			String[] request = forwarded.poll(5, TimeUnit.SECONDS).split(" ", 2);
			// The record is posted to /punch/card/upload.
			assertEquals("/punch/card/upload", request[0]);
			JSONObject record = JSON.parseObject(request[1]);
			assertEquals("T1", record.getString("UUID"));
			assertEquals("127.0.0.1", record.getString("Host"));
			assertEquals("1001", record.getString("ID"));
			assertEquals("Alice", record.getString("Name"));
			assertEquals("36.6", record.getString("Temperature"));
			// Position keys come back upper-cased and the numeric box values as strings.
			assertEquals(JSON.parseObject("{\"X\":\"1\",\"Y\":\"2\",\"W\":\"3\",\"H\":\"4\"}"), record.getJSONObject("Position"));
			assertEquals("/9j/AA", record.getString("Image"));
			assertEquals(91, record.getIntValue("Similarity"));
			assertEquals("2026-12-10 08:00:00", record.getString("Timestamp"));
			// A face compare push is forwarded with Type 4.
			assertEquals(4, record.getIntValue("Type"));

			mvc.perform(post("/api/face/push").contentType(MediaType.APPLICATION_JSON).content(withoutTemperature))
					.andExpect(jsonPath("$.code").value(0));
			// Without a temperature object the forwarded Temperature is an empty string rather
			// than absent.
			assertEquals("", JSON.parseObject(forwarded.poll(5, TimeUnit.SECONDS).split(" ", 2)[1]).getString("Temperature"));
		} finally {
			// stop(0) closes at once, so the next push finds nothing listening.
			api.stop(0);
		}
		mvc.perform(post("/api/face/push").contentType(MediaType.APPLICATION_JSON).content(withoutTemperature))
				.andExpect(jsonPath("$.code").value(-1001));// the attendance API is down: the record is not delivered
	}
}
