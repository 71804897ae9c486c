/*
 * Bridges face-recognition devices, a downstream API server and HTTP clients. A device first calls
 * the token endpoint, which stores a token in SocketThread.tokenMap keyed by the device uuid and
 * tells the device where to push results. Pushed compare results are reshaped and forwarded to an
 * API server whose host, port and path come from environment variables. The sw_server_* endpoints
 * turn multipart form fields into a framed JSON command ({dataLength, data}) and write it to that
 * device's socket, which they look up in SocketThread.socketMap. The single-item endpoints then
 * block in run() until the device replies on a local port or 30 seconds pass, and return that
 * reply together with a copy of the command in which the image is elided.
 */
package cn.dratelor.jovisionsocket.controller;

import cn.dratelor.jovisionsocket.pojo.ResponseInfo;
import cn.dratelor.jovisionsocket.socket.SocketThread;
import cn.dratelor.jovisionsocket.util.CryptographyUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Base64;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@RestController
public class GreeingController {
	/**
	 * Answers a device's token request; the reply is wrapped in ResponseInfo with code 0 on
	 * success or -1001 on any exception.
	 */
	@RequestMapping("/api/getAccessToken")
	public ResponseInfo doGetToken(@RequestBody String json) {// 接收 getAccessToken json 包
		ResponseInfo responseInfo = new ResponseInfo();
		JSONObject retObj = new JSONObject();
		try {
			JSONObject jsonobj = JSON.parseObject(json);
			// A missing "method" key makes get return null, and the equals call then throws a
			// NullPointerException, so the catch below returns -1001. Any other method value skips
			// this block and still returns code 0, with an empty data object.
			if (jsonobj.get("method").equals("accesstoken")) {// 對post json包比對method
				String method = jsonobj.getString("method");
				String deviceId = jsonobj.getString("uuid");
				String deviceKey = jsonobj.getString("device_key");
				int deviceType = jsonobj.getIntValue("device_type");
				String mac = jsonobj.getString("mac");
				long timestamp = jsonobj.getLongValue("timestamp");
				// The random UUID suffix makes each token unique even for repeated requests with
				// the same uuid and key, for example "dev1" + "k9" + a fresh random UUID.
				String token = deviceId + deviceKey + UUID.randomUUID().toString();
				// put replaces any earlier token for the same uuid, so only the newest token is
				// held for later checks against this map.
				SocketThread.tokenMap.put(deviceId, token);// 供SocketService驗證keepalive與sync的token
				// Environment variables override the built-in defaults. The tcp_port field below
				// carries the full URL of the /api/face/push endpoint built from this host and
				// port, not just a port number.
				String TCP_Host = System.getenv("TCP_Host");//讀取環境變數
				String TCP_Port = System.getenv("TCP_Port");
				if(TCP_Host==null) {//如果環境變數無值
					TCP_Host="192.168.5.170";//預設TCP_Host
				}
				if(TCP_Port==null) {//如果環境變數無值
					TCP_Port="6060";//預設TCP_Port
				}

				retObj.put("method", method);
				retObj.put("uuid", deviceId);
				retObj.put("expires_in", "2021-01-01");
				retObj.put("token", token);
				retObj.put("mac", mac);
				retObj.put("tcp_port", String.format("http://%s:%s/api/face/push", TCP_Host, TCP_Port));

			}
		} catch (Exception e) {
			// Malformed JSON and a missing method both end here with code -1001 and no data
			// object.
			responseInfo.setCode(-1001);
			responseInfo.setRetMsg("系统异常,获取失败");
			return responseInfo;
		}
		responseInfo.setCode(0);
		responseInfo.setRetMsg("获取成功");
		responseInfo.setDataObject(retObj);// JSON 轉回去

		return responseInfo;
	}

	/**
	 * Receives a device's compare-result push and forwards the raw body to the API server through
	 * post_request. The success code of the response depends only on that forward.
	 */
	@RequestMapping("/api/face/push")
	public ResponseInfo facePush(@RequestBody String json) {// 接收TCP聯網模式，上傳人臉比對（sw_face_compare_push）結果的數據
		System.out.println("上传人脸比对数据=================");
		ResponseInfo response = new ResponseInfo();
		try {
			JSONObject jsonobj = JSON.parseObject(json);
			// The fields extracted in this block are never used outside it. A push with another
			// method value skips them, but it is still forwarded below.
			if (jsonobj.get("method").equals("sw_face_compare_push")) {
				String uuid = jsonobj.getString("uuid");
				String mac = jsonobj.getString("mac");
				String host = jsonobj.getString("host");
				String product_name = jsonobj.getString("product_name");
				int device_type = jsonobj.getIntValue("device_type");

				JSONObject dataInfo = jsonobj.getJSONObject("data");
				int channel = dataInfo.getIntValue("channel");
				Long index_id = dataInfo.getLongValue("index_id");
				int pic_sort = dataInfo.getIntValue("pic_sort");
				String pic_name = dataInfo.getString("pic_name");
				int position = dataInfo.getIntValue("position");
				String capture_time = dataInfo.getString("capture_time");
				String SendTime = dataInfo.getString("SendTime");
				int quality = dataInfo.getIntValue("quality");
				int visit_count = dataInfo.getIntValue("visit_count");
				int match_score = dataInfo.getIntValue("match_score");
				String img_data = dataInfo.getString("img_data");

				String temperature = "";
				// Temperature is optional in the push, so it stays empty when the object is
				// absent.
				JSONObject temperatureObj = dataInfo.getJSONObject("temperature");
				if (temperatureObj != null) {
					temperature = temperatureObj.getString("realtime_t");
				}
				// The attribute object is required here. Without it getIntValue throws a
				// NullPointerException, and the catch below handles it.
				JSONObject attributeInfo = dataInfo.getJSONObject("attribute");
				int gender = attributeInfo.getIntValue("gender");
				int age = attributeInfo.getIntValue("age ");
			}
		} catch (Exception e) {
			// A parse failure only sets code -1001. Forwarding still runs, and a successful
			// forward then overwrites the code with 0.
			System.out.println("保存人脸推送数据出现异常：{}" + e.getMessage());
			response.setCode(-1001);

		}
		//=================轉送JSON至API伺服器==================
		if (post_request(json) == null) {// API伺服器無法連線或未回200，資料未送達
			response.setCode(-1001);
			response.setRetMsg("上传数据失败");
			return response;
		}
		//======================================================
		
		System.out.println("伺服器上傳成功");
		response.setCode(0);
		response.setRetMsg("上传数据成功");
		return response;

	}

	/**
	 * Reshapes a face push into the API server's body format, POSTs it, and returns the response
	 * body on HTTP 200 or null otherwise.
	 */
	public String post_request(@RequestBody String json) {
		
		
		//=======================讀入環境變數=====================================================
		String API_Host = System.getenv("API_Host");//讀取環境變數
		String API_Port = System.getenv("API_Port");
		String API_Res = System.getenv("API_Res");
		if(API_Host==null) {//如果環境變數無值
			API_Host="192.168.6.240";//預設接收資料的host
		}
		if(API_Port==null) {//如果環境變數無值
			API_Port="5000";//預設接收資料的port
		}
		if(API_Res==null) {//如果環境變數無值
			API_Res="/punch/card/upload";//預設接收資料的接收端路徑Resource
		}
		// The resource path is appended directly after the port, so API_Res must begin with a
		// slash, as the default does.
		String url = String.format("http://%s:%s%s", API_Host, API_Port,API_Res);//API網址
		System.out.println(url);//確認網址
		//===================讀入環境變數 END====================================================
		
		//======================讀入JSON資訊==================================================
		JSONObject jsonobj = JSONObject.parseObject(json);
		String deviceId = jsonobj.getString("uuid");//機台代碼
		String hostIp = jsonobj.getString("host");//機台IP
		JSONObject dataInfo = jsonobj.getJSONObject("data");
	    String capture_time = dataInfo.getString("capture_time");//抓圖時間
	    String match_score = dataInfo.getString("match_score");//相似度
	    String face_name = dataInfo.getString("face_name");
	    String face_num = dataInfo.getString("face_num");
	    String image_data = dataInfo.getString("img_data");
	    JSONObject temperatureObj = dataInfo.getJSONObject("temperature");
	    String temperature = temperatureObj != null ? temperatureObj.getString("realtime_t") : "";//溫度，沒有temperature時為空
	    // The face position rectangle is read from an object also named "data", nested inside the
	    // outer data object.
	    JSONObject pos = dataInfo.getJSONObject("data");
	    String x = pos.getString("x");
	    String y =pos.getString("y");
	    String w=pos.getString("w");
	    String h =pos.getString("h");
		
	 //==========================收進json string======================================================
	                  
		Date now = new Date();
		// Time is the server-side send moment in the JVM's default time zone. Timestamp carries
		// the device's own capture_time.
		SimpleDateFormat ft  = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		String datetime= ft.format(now);//建立日期時間
		
		// The Gson object only feeds the console log, and the image is replaced by "..." to keep
		// the log short.
		JsonObject jsonmessage = new JsonObject();//For System.out.println
		jsonmessage.addProperty("uuid", deviceId);
		jsonmessage.addProperty("host", hostIp);
		jsonmessage.addProperty("match_score", match_score);
		jsonmessage.addProperty("face_name", face_name);
		jsonmessage.addProperty("face_num", face_num);
		jsonmessage.addProperty("img_data", "...");
		jsonmessage.addProperty("temperature", temperature);
		jsonmessage.addProperty("Timestamp", capture_time);
		jsonmessage.addProperty("Time", datetime);
		System.out.println(jsonmessage);//確認格式正確
		
		// A new client is built on every call. A stalled API server can hold the calling request
		// thread for up to 30 seconds in each phase.
		OkHttpClient client = new OkHttpClient().newBuilder()
		  .writeTimeout(30, TimeUnit.SECONDS)//伺服器連線
		  .readTimeout(30, TimeUnit.SECONDS)
		  .connectTimeout(30, TimeUnit.SECONDS)//伺服器連線
		  .build();
		MediaType mediaType = MediaType.parse("application/json");
		// Port is always 7070 and Type is always 4. Similarity is written without quotes, so it
		// goes out as a JSON number. A missing string field appears as the text null, quoted where
		// the template quotes it.
		okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, "{\r\n    \"UUID\":\""+deviceId+"\",\r\n    \"Host\":\""+hostIp+"\",\r\n    \"Port\":7070,\r\n    \"ID\": \""+face_num+"\",\r\n    \"Name\": \""+face_name+"\",\r\n    \"Temperature\":\""+temperature+"\",\r\n    \"Position\":{\r\n        \"X\":\""+x+"\",\r\n        \"Y\":\""+y+"\",\r\n        \"W\":\""+w+"\",\r\n        \"H\":\""+h+"\"\r\n    },\r\n    \"Image\":\""+image_data+"\",\r\n    \"Similarity\":"+match_score+",\r\n    \"Timestamp\":\""+capture_time+"\",\r\n  \"Time\":\""+datetime+"\",\r\n  \"Type\":4\r\n}");
		System.out.println(body);
		

		
		
		Request request = new Request.Builder()
		  .url(url)
		  .method("POST", body)
		  .addHeader("Content-Type", "application/json")
		  .build();
		String res = null;
		
		try {
			// Only status 200 yields a result. Any other status leaves res null, exactly like a
			// network IOException.
			Response response = client.newCall(request).execute();
			int code = response.code();
			if (code == 200) {
				ResponseBody responseBody = response.body();
				res = responseBody.string();
				responseBody.close();
			}
		} catch (IOException e) {
			System.out.println(String.format("將資料傳送到%s伺服器時發生錯誤！", url));

		}
		return res;
	}
	

	
 // =========================sw external API part======================================================
	/////////////// 修改單筆人臉
	@org.springframework.web.bind.annotation.ResponseBody
    @RequestMapping(value="/api/sw_server_update_pic")
    public javax.ws.rs.core.Response sw_server_update_pic(MultipartHttpServletRequest request) {
		// Updates one face on a device. The uploaded image is saved under UPLOAD, re-encoded to
		// JPEG, then Base64-encoded and hashed with MD5. These values are framed into a
		// sw_server_update_pic command, written to the device socket, and answered with the
		// device's reply from run().
		MultipartFile image = request.getFile("imageURLValue");  
		String method =request.getParameter("method");
		String serverId =request.getParameter("serverId");
		String faceRcgName =request.getParameter("faceRcgName");
		String faceID =request.getParameter("faceID");
		String gender =request.getParameter("gender");
		String uuid = request.getParameter("uuid");
		
		// fastjson's ordered constructor keeps insertion order, so dataLength is always serialized
		// before data at the start of the frame.
		JSONObject wholeJsonObj = new JSONObject(true);
		JSONObject jsonObject = new JSONObject(true);
		jsonObject.put("method", method);
		
		JSONObject paramObj = new JSONObject(true);
		JSONObject attributeObj = new JSONObject(true);
		JSONObject s_paramObj = new JSONObject(true);
		JSONObject showObj = new JSONObject(true);
		JSONObject s_wholeJsonObj = new JSONObject(true);
		
		try {
			
			// A null stream, returned when no socket matches the uuid, makes the later write throw
			// a NullPointerException, and the catch below turns it into a 500 response.
			OutputStream outputStream = getSocketOutputStream(uuid);
			
			// A non-numeric serverId or gender throws NumberFormatException, which none of the
			// catch clauses below handle, so it leaves the method.
			int intserverId = Integer.parseInt(serverId);// 型別轉換
			int intgender = Integer.parseInt(gender);

			/////// 抓出中文字

			String regex = "[\u4e00-\u9fa5]";
			// Collects each character in the range U+4E00 to U+9FA5 from the name as a separate
			// match.
			ArrayList<String> list = new ArrayList<String>();
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(faceRcgName);
			while (matcher.find()) {
				list.add(matcher.group());
			}
			/////////////////////////
			
			String rootPath = "UPLOAD";
			// getName drops any directory part of the client's file name, so "a/b/face.png" is
			// stored as UPLOAD/face.png. An upload with the same name replaces the earlier file.
			String imagename = new File(image.getOriginalFilename()).getName();// 只取檔名，存在Upload資料夾內
			File dir = new File(rootPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File serverFile = new File(dir.getAbsolutePath() + "/" + imagename);
			try {
				// A save failure is only logged. The read below then uses whatever file is at that
				// path, or gets null.
				image.transferTo(serverFile);  // 將檔案儲存到Upload資料夾
			} catch (IOException e) {
				System.out.println("將檔案儲存到Upload資料夾時發生錯誤！");

			}
			byte[] data = fileToByte(dir.getAbsolutePath()+"/"+imagename);
			String jpegBase64 = Base64.encodeBase64String(data);
			String jpegBase64MD5 = CryptographyUtil.hashMd5Hex(jpegBase64);// 計算圖片的MD5
			
			
			///////////////////// 準備要POST 的JSON
			attributeObj.put("name", faceRcgName);		
			attributeObj.put("gender", intgender);
			attributeObj.put("card_id", faceID);
			
			paramObj.put("attribute", attributeObj);
			paramObj.put("index_id", intserverId);
			// The image and its MD5 are added only when non-null and non-empty, so the device can
			// receive an update that carries just the attributes and index.
			if(jpegBase64!= null && !jpegBase64.equals("")){
				paramObj.put("img_data",jpegBase64);
			}
			if (jpegBase64MD5 != null && !jpegBase64MD5.equals("")) {
				paramObj.put("jpegBase64MD5", jpegBase64MD5);
			}
			
			
			jsonObject.put("method", "sw_server_update_pic");
			jsonObject.put("param", paramObj);

			// A ten-zero placeholder is serialized first to measure the frame. It is then replaced
			// by the zero-padded length, which is also ten digits, so the total does not change.
			// For example, 1234 characters give "0000001234".
			wholeJsonObj.put("dataLength", "0000000000");
			wholeJsonObj.put("data", jsonObject);
			
			String postJson = wholeJsonObj.toJSONString();
			wholeJsonObj.put("dataLength", String.format("%010d", postJson.length()));
			postJson = wholeJsonObj.toJSONString();
			
			// This display copy shares attributeObj with the sent command but replaces img_data
			// with "...". It is what gets logged and returned to the caller.
			s_paramObj.put("attribute", attributeObj);		
			s_paramObj.put("index_id", intserverId);
			if(jpegBase64!= null && !jpegBase64.equals("")){
				s_paramObj.put("img_data","...");
			}
			if (jpegBase64MD5 != null && !jpegBase64MD5.equals("")) {
				s_paramObj.put("jpegBase64MD5", jpegBase64MD5);
			}
			showObj.put("method", "sw_server_update_pic");
			showObj.put("param", s_paramObj);
			s_wholeJsonObj.put("dataLength", "0000000000");
			s_wholeJsonObj.put("data", showObj);
			
			String showJson = s_wholeJsonObj.toJSONString().trim();		
			s_wholeJsonObj.put("dataLength", String.format("%010d", showJson.length()));
			showJson = s_wholeJsonObj.toJSONString().trim();
			System.out.println(showJson);
			
			// getBytes uses the platform default charset, while dataLength counts characters.
			outputStream.write(postJson.getBytes());//output寫入
			outputStream.flush();//output寫入
	  
			// Blocks for up to 30 seconds waiting for the device to connect back on port 6666. On
			// timeout, errcode is an empty string.
			String errcode = run();
			JSONObject errobj = JSON.parseObject(errcode);
			
			s_wholeJsonObj.put("errcode",errobj);

	        // The HTTP body is the display frame plus the parsed device reply under "errcode".
	        return javax.ws.rs.core.Response.ok().entity(s_wholeJsonObj).build();
		
		} catch (IOException e) {
			System.out.println("修改人臉庫資料失敗！");
			
			 return javax.ws.rs.core.Response.serverError().entity(s_wholeJsonObj).build();
		}catch (NullPointerException n) {
			System.out.println("修改人臉庫資料失敗！");

			return javax.ws.rs.core.Response.serverError().entity(s_wholeJsonObj).build();
		}catch(StringIndexOutOfBoundsException str) {
			System.out.println("圖檔無法讀取");
			return javax.ws.rs.core.Response.serverError().entity(s_wholeJsonObj).build();
		}
 	 
	}
	
	/// 新增單筆人臉
	@RequestMapping(value = "/api/sw_server_add_pic", method = RequestMethod.POST)
	@org.springframework.web.bind.annotation.ResponseBody
         // 接收Multipart
	 public javax.ws.rs.core.Response sw_server_add_pic(MultipartHttpServletRequest request) {
		// Adds one face. The flow matches the update endpoint, except that the command method is
		// taken from the form and img_data is always included.
		MultipartFile image = request.getFile("imageURLValue");
		String method = request.getParameter("method");// 寫在json
		String serverId = request.getParameter("serverId");
		String faceRcgName = request.getParameter("faceRcgName");
		String faceID = request.getParameter("faceID");
		String gender = request.getParameter("gender");
		String uuid = request.getParameter("uuid");
		
		JSONObject paramObj = new JSONObject(true);
		JSONObject jsonObject = new JSONObject(true);
		JSONObject attributeObj = new JSONObject(true);
		JSONObject s_paramObj = new JSONObject(true);
		JSONObject showObj = new JSONObject(true);
		JSONObject s_wholeJsonObj = new JSONObject(true);
		try {
			
			OutputStream outputStream = getSocketOutputStream(uuid);
			
			String rootPath = "UPLOAD";
			String imagename = new File(image.getOriginalFilename()).getName();// 只取檔名，存在Upload資料夾內
			File dir = new File(rootPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File serverFile = new File(dir.getAbsolutePath() + "/" + imagename);
			try {
				image.transferTo(serverFile); // 將檔案儲存到Upload資料夾
			} catch (IOException e) {
				System.out.println("將檔案儲存到Upload資料夾時發生錯誤！");

			}
			byte[] data = fileToByte(dir.getAbsolutePath() + "/" + imagename);
			
			
			String jpegBase64 = Base64.encodeBase64String(data);// 取Base64型態
			String jpegBase64MD5 = CryptographyUtil.hashMd5Hex(jpegBase64);// 計算圖片的MD5
		
			int intserverId = Integer.parseInt(serverId);// 型別轉換
			int intgender = Integer.parseInt(gender);

			/////// 抓出中文字

			String regex = "[\u4e00-\u9fa5]";
			ArrayList<String> list = new ArrayList<String>();
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(faceRcgName);
			while (matcher.find()) {
				list.add(matcher.group());
			}
			

			///////////////////// 準備要POST 的JSON
			attributeObj.put("name", faceRcgName);
			attributeObj.put("gender", intgender);// 整數
			attributeObj.put("card_id", faceID);
			paramObj.put("attribute", attributeObj);

			paramObj.put("index_id", intserverId); // 整数
			paramObj.put("img_data", jpegBase64);
			paramObj.put("jpegBase64MD5", jpegBase64MD5);

			// The device sees whatever method string the client sent, instead of a fixed command
			// name.
			jsonObject.put("method", method);
			jsonObject.put("param", paramObj);

			JSONObject wholeJsonObj = new JSONObject(true);
			wholeJsonObj.put("dataLength", "0000000000");
			wholeJsonObj.put("data", jsonObject);
			String postJson = wholeJsonObj.toJSONString().trim();
			// The length is measured on the serialized string that still holds the placeholder,
			// which has the same length as the final one.
			wholeJsonObj.put("dataLength", String.format("%010d", postJson.length()));
			postJson = wholeJsonObj.toJSONString().trim();

			s_paramObj.put("attribute", attributeObj);
			s_paramObj.put("index_id", intserverId);
			s_paramObj.put("img_data", "..."); // 顯示用，省略圖片資料
			s_paramObj.put("jpegBase64MD5", jpegBase64MD5);

			showObj.put("method", method);
			showObj.put("param", s_paramObj);

			s_wholeJsonObj.put("dataLength", "0000000000");
			s_wholeJsonObj.put("data", showObj);
			
			String showJson = s_wholeJsonObj.toJSONString().trim();
			s_wholeJsonObj.put("dataLength", String.format("%010d", showJson.length()));
			showJson = s_wholeJsonObj.toJSONString().trim();

			outputStream.write(postJson.getBytes());// output寫入
			outputStream.flush();// output寫入

			// Waits for the device reply on port 6666, as the update endpoint does.
			String errcode = run();
			JSONObject errobj = JSON.parseObject(errcode);

			s_wholeJsonObj.put("errcode", errobj);// 將errcode跟data放在一包回傳

			return javax.ws.rs.core.Response.ok().entity(s_wholeJsonObj).build();

		} catch (IOException e) {
			System.out.println("新增人臉庫資料失敗！");

			return javax.ws.rs.core.Response.serverError().entity(s_wholeJsonObj).build();
		} catch (NullPointerException n) {
			System.out.println("新增人臉庫資料失敗！");

			return javax.ws.rs.core.Response.serverError().entity(s_wholeJsonObj).build();

		}

	}


///////////新增批量人臉
	@RequestMapping(value = "/api/sw_server_add_multiple_pic")
	public void sw_server_add_multiple_pic(MultipartHttpServletRequest request) {

		// Adds several faces in one frame and returns no body. It does not wait for a device
		// reply, and any exception is only logged.
		String method = null;
		
		try { 
			
			String uuid = request.getParameter("uuid");
		    method = request.getParameter("method");

		List<MultipartFile> images = request.getFiles("imageURLValue");
	
		String[] userName = request.getParameterValues("userName");
		String[] personNo = request.getParameterValues("personNo");
		String[] serverId = request.getParameterValues("serverId");
		String[] genderId = request.getParameterValues("genderId");
    	
		OutputStream outputStream = getSocketOutputStream(uuid);
 
		JSONObject wholeJsonObj = new JSONObject(true);
		JSONObject jsonObject = new JSONObject(true);
 
		jsonObject.put("method", method);

		List<JSONObject> paramList = new ArrayList<>();

		String imagename = null;
		byte[] data = null;

		// The form arrays are read in parallel by the index of userName. A shorter personNo,
		// serverId, genderId or image list throws, and the outer catch ends the whole batch.
		for (int i = 0; i < userName.length; i++) {

			String username = userName[i];
			String personno = personNo[i];
			String serverid = serverId[i];
			String genderid = genderId[i];

			MultipartFile image = images.get(i);
			imagename = new File(image.getOriginalFilename()).getName();// 只取檔名，存在Upload資料夾內
 
			int intserverId = Integer.parseInt(serverid);// 型別轉換
			int intgender = Integer.parseInt(genderid);

			/////// 抓出中文字

			String regex = "[\u4e00-\u9fa5]";
			ArrayList<String> list = new ArrayList<String>();
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(username);
			while (matcher.find()) {
				list.add(matcher.group());
			}
			
			String rootPath = "UPLOAD";
			// A file name without a dot makes lastIndexOf return -1, so substring throws and the
			// whole batch is abandoned.
			String newfileName  = UUID.randomUUID()+imagename.substring(imagename.lastIndexOf("."));
			File dir = new File(rootPath);
			
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			File serverFile = new File(dir.getAbsolutePath() + "/" + imagename);
			try {
				image.transferTo(serverFile); // 將檔案儲存到Upload資料夾
			} catch (IOException e) {
				System.out.println("將檔案儲存到Upload資料夾時發生錯誤！");

			}

			
			// Each image is decoded and re-encoded as JPEG by fileToByte before Base64 and MD5, as
			// in the single-face endpoints.
			data = fileToByte(dir.getAbsolutePath() + "/" + imagename);
			String jpegBase64 = Base64.encodeBase64String(data);
			String jpegBase64MD5 = CryptographyUtil.hashMd5Hex(jpegBase64);// 計算圖片的MD5
			
            

			///////////////////// 準備要POST 的JSON

			JSONObject attributeObj = new JSONObject(true);
			attributeObj.put("name", username);
			attributeObj.put("gender", intgender);
			attributeObj.put("card_id", personno);

			JSONObject paramObj = new JSONObject(true);
			paramObj.put("attribute", attributeObj);
			paramObj.put("index_id", intserverId);
			paramObj.put("img_data", jpegBase64);
			paramObj.put("jpegBase64MD5", jpegBase64MD5);

			paramList.add(paramObj);
			
	
		}
		/////////////////////////////////////////////////////
 
		JSONArray paramArray = JSONArray.parseArray(JSON.toJSONString(paramList));

		jsonObject.put("param", paramArray);
		
		
		wholeJsonObj.put("dataLength", "0000000000");
		wholeJsonObj.put("data", jsonObject);
		

		String postJson = wholeJsonObj.toJSONString();
	
		wholeJsonObj.put("dataLength", String.format("%010d",  postJson.length()));
		 postJson = wholeJsonObj.toJSONString().trim();


		System.out.println(postJson);

		// Every face goes out in one frame, so the frame grows with the Base64 size of every
		// image.
		outputStream.write(postJson.getBytes());// output寫入
		outputStream.flush();

	    
	} catch (Exception e) {
		System.out.println("新增批量人臉庫資料失敗！");
	}
	
	}

 
// 刪除單筆人臉

	@org.springframework.web.bind.annotation.ResponseBody
	@RequestMapping(value = "/api/sw_server_del_pic")
	public javax.ws.rs.core.Response sw_server_del_pic(MultipartHttpServletRequest request) {
		// Deletes one face by index_id and returns the framed command with the device reply
		// attached.
		JSONObject jsonObject = new JSONObject(true);
		JSONObject wholeJsonObj = new JSONObject(true);
		JSONObject paramObj = new JSONObject(true);
		try {
			String method = request.getParameter("method");
			String serverId = request.getParameter("serverId");
			String uuid = request.getParameter("uuid");
			
			OutputStream outputStream = getSocketOutputStream(uuid);
			
			// A non-numeric serverId throws NumberFormatException, which is not among the caught
			// types.
			int intserverId = Integer.parseInt(serverId);// 型別轉換

			// 處理JSON
			jsonObject.put("method", method);
			paramObj.put("index_id", intserverId); // 整數
			jsonObject.put("param", paramObj);

			wholeJsonObj.put("dataLength", "0000000000");
			wholeJsonObj.put("data", jsonObject);

			String postJson = wholeJsonObj.toJSONString().trim();
			wholeJsonObj.put("dataLength", String.format("%010d", postJson.length()));
			postJson = wholeJsonObj.toJSONString().trim();

			System.out.println(postJson);

			outputStream.write(postJson.getBytes());// output寫入
			outputStream.flush();

			// The device reply is read from port 6666, with the same 30-second limit.
			String errcode = run();
			JSONObject errobj = JSON.parseObject(errcode);
			wholeJsonObj.put("errcode", errobj);

			return javax.ws.rs.core.Response.ok().entity(wholeJsonObj).build();

		} catch (IOException e) {
			System.out.println("刪除人臉庫資料失敗！");

			return javax.ws.rs.core.Response.serverError().entity(wholeJsonObj).build();
		} catch (NullPointerException n) {
			System.out.println("刪除人臉庫資料失敗！");

			return javax.ws.rs.core.Response.serverError().entity(wholeJsonObj).build();
		}
	}

	/////////////// 刪除批量人臉
	@RequestMapping(value = "/api/sw_server_del_multiple_pic")
	public void sw_server_del_multiple_pic(MultipartHttpServletRequest request) {

		// Deletes several faces. Each id becomes its own frame, written back to back on the same
		// socket stream without waiting for any reply.
		String method = null;
		
		try {
			
			String uuid = request.getParameter("uuid");
			method = request.getParameter("method");// 接收方法
			
			String[] serverIds = request.getParameterValues("serverIds");
			/////////////////////
			
			
			OutputStream outputStream = getSocketOutputStream(uuid);
 
			
			for (int i = 0; i < serverIds.length; i++) {

				// The method from the form is overwritten on every iteration, so each frame always
				// carries sw_server_del_pic.
				method = "sw_server_del_pic";
				String strserverId = serverIds[i];

				// Every non-digit is removed, so "id-42," becomes 42. An id with no digits becomes
				// an empty string, and parseInt throws NumberFormatException, which the
				// IOException catch does not handle.
				String regEx = "[^0-9]";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(strserverId);
				// 去除非數字
				int intserverId = Integer.parseInt(m.replaceAll("").trim());
 
				JSONObject jsonObject = new JSONObject(true);
				jsonObject.put("method", method);

				JSONObject wholeJsonObj = new JSONObject(true);
				JSONObject paramObj = new JSONObject(true);
				paramObj.put("index_id", intserverId);

				jsonObject.put("param", paramObj);

				wholeJsonObj.put("dataLength", "0000000000");
				wholeJsonObj.put("data", jsonObject);

				String postJson = wholeJsonObj.toJSONString().trim();

				wholeJsonObj.put("dataLength", String.format("%010d", postJson.length()));
				postJson = wholeJsonObj.toJSONString().trim();

				System.out.println(postJson);

				outputStream.write(postJson.getBytes());// output寫入
				outputStream.flush();
				


			}
			

		} catch (IOException e) {
			System.out.println("刪除批量人臉庫資料失敗！");

		}

	}
	
	/////// 取機台Server端socket outputstream
	private OutputStream getSocketOutputStream(String uuid) {
		// Looks up the device's socket by uuid in the shared SocketThread.socketMap. It returns
		// null when the map is empty, when the uuid is unknown (the null socket's
		// NullPointerException is caught), or when getting the stream fails.
		try {
			Map<String, Socket> map = SocketThread.socketMap;
			if (!map.isEmpty()) {
	 
				Socket socket = map.get(uuid);
				OutputStream outputStream = socket.getOutputStream();
				if (outputStream != null) {
					return outputStream;
				} else {
					System.out.println("连接关闭");
				}
			}
			System.out.println("暂无设备·");
		} catch (IOException e) {
			System.out.println("UUID與設備編號不符合，連線失敗！");
		} catch (NullPointerException n) {
			System.out.println("UUID與設備編號不符合，連線失敗！");
		}
		return null;

	}
	
	private byte[] fileToByte(String imageURLValue) {
		// Decodes the file with ImageIO and re-encodes it as JPEG, so formats such as PNG are sent
		// as JPEG bytes. It returns null for an empty path or an IOException.
		if (imageURLValue != null && !imageURLValue.equals("")) {
			File file = null;
			ByteArrayOutputStream baos = null;
			BufferedImage bi = null;
			try {

				file = new File(imageURLValue);
				// For a format ImageIO cannot decode, read returns null, and ImageIO.write then
				// rejects the null image with IllegalArgumentException, which this catch does not
				// handle.
				bi = ImageIO.read(file);
				baos = new ByteArrayOutputStream();
				 ImageIO.write(bi, "jpg", baos);
				return baos.toByteArray();
			} catch (IOException e) {
				System.out.println("圖檔讀取失敗！");
				return null;
			}
		} else {
			System.out.println("文件不存在");
			return null;
		}
	}
//=======================讀入回傳errorcode===========================================================
	public String run() {

		// Each call binds a fresh server socket on port 6666, accepts exactly one connection,
		// reads one readUTF string (two-byte length plus modified UTF-8), and closes. A second
		// call made while one is still listening fails to bind and returns an empty string.
		ServerSocket serverSocket = null;
		String result = "";
		try {
			serverSocket = new ServerSocket(6666);
			// accept throws SocketTimeoutException, an IOException, after 30000 ms. That is
			// caught, and the empty initial result is returned.
			serverSocket.setSoTimeout(30000);// 機台30秒內未回覆則不再等待
			Socket server = serverSocket.accept();

			DataInputStream in =
					new DataInputStream(server.getInputStream());

			result = in.readUTF();
			server.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The return inside finally always returns result, even when closing the listener
			// throws.
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 任何例外都回傳目前的結果
			return result;
		}
	}

  }
