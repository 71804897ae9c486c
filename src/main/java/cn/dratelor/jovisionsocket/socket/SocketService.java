/*
 * Serves one device connection on its own thread: run() pulls complete JSON messages off the
 * socket with readMessage, dispatches on the "method" field, and either answers the device on the
 * same socket or forwards a result to a local port through client(). Replies to the device are an
 * ordered envelope whose dataLength field holds the zero-padded length of the envelope itself,
 * built in two passes. Keepalive and sync requests are checked against the token
 * SocketThread.tokenMap holds for the uuid. A keepalive that passes registers the socket in
 * SocketThread.socketMap, and the finally block removes it again however the connection ends.
 */
package cn.dratelor.jovisionsocket.socket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.json.JSONArray;

/**
 * As a Thread subclass, run() executes on a separate thread only when start() is called; calling
 * run() directly would process the connection on the caller's thread.
 */
public class SocketService extends Thread {
    /**
     * The connection this handler reads from and writes to; run() closes it in its finally block,
     * so it must not be reused after the handler ends.
     */
    private Socket socket;

    /**
     * Only stores the socket; no IO happens until run().
     */
    public SocketService(Socket socket) {
        this.socket = socket;
    }

    /**
     * Handles messages strictly in arrival order on this connection, sending at most one reply per
     * message.
     */
    @Override
    public void run()
    {
        // Declared outside the try so they are in scope; neither is closed directly, since closing
        // the socket in finally releases both.
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // Set to 0 inside each handler before its reply logic; the keepalive branch tests it to
        // pick its reply.
        int retCode = -1;
        try {
            // Buffered because readMessage pulls one byte per read() call; without the buffer each
            // byte would be a separate socket read.
            inputStream = new BufferedInputStream(socket.getInputStream());
            outputStream = socket.getOutputStream();
            byte[] bytes;
            // Loops until readMessage returns null at end of stream. An exception anywhere in the
            // body (unparseable JSON, a missing method, a null result object) leaves the loop
            // through the catch and ends the connection.
            while ((bytes = readMessage(inputStream)) != null) {// 每次取出一則完整的JSON訊息
                // Decodes with the platform default charset, matching the getBytes() calls used
                // for replies.
                String bytesString = new String(bytes);
                System.out.println(bytesString);

                /*
                JSON format
                 */
                JSONObject jsonObject = JSON.parseObject(bytesString);
                System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date())+"==收到消息==========" + bytesString);

                // A message without "method" yields null here, and the equals calls below throw,
                // closing the connection. Each later if compares against a distinct name, so at
                // most one branch runs per message, and unknown methods get no reply.
                String method = jsonObject.getString("method");
                System.out.println(method);

                // Sync request: the device gets code 0 "sync begin" when its token matches the
                // stored one, otherwise code -1003; no shared state changes.
                if (method.equals("sw_device_sync_data")){
                    /**
                     * 主动下发同步数据
                     */
                    JSONObject retJSONObject = new JSONObject(true);

                    String token = jsonObject.getString("token");
                    String uuid = jsonObject.getString("uuid");
                    String compToken = SocketThread.tokenMap.get(uuid);// getAccessToken發給此機台的token
                    // The stored token must exist, equal the one sent and be non-empty; an unknown
                    // uuid or a mismatched token both fall to the -1003 reply.
                    if (compToken != null && compToken.equals(token) && !compToken.equals("")) {
                        // Built with fastjson's ordered flag so dataLength serialises before data,
                        // ahead of the payload.
                        JSONObject wholeJsonObj = new JSONObject(true);
                        String retMessage = "sync begin";
                        retJSONObject.put("method", method);
                        retJSONObject.put("code", 0);
                        retJSONObject.put("retMsg", retMessage);

                        // Ten-digit placeholder, the same width as the final value, so replacing
                        // it does not change the serialised length.
                        wholeJsonObj.put("dataLength", "0000000000");
                        wholeJsonObj.put("data", retJSONObject);

                        String postJson = wholeJsonObj.toJSONString().trim();
                        // Second pass writes back the length of the first serialisation. For
                        // example, a 95-character envelope gets "0000000095", and because the
                        // width stays ten digits the re-serialised string is still 95 characters.
                        wholeJsonObj.put("dataLength", String.format("%010d", postJson.length()));
                        postJson = wholeJsonObj.toJSONString().trim();

                        System.out.println(postJson);
                        // The flush at the end of the loop body pushes this out.
                        outputStream.write(postJson.getBytes());
                        System.out.println(wholeJsonObj.toJSONString() + "\n =============结束==============");

                        System.out.println("主动下发同步数据 ");
                    }
                    else{
                        // Same envelope as the success case but with code -1003, so the device can
                        // tell a token mismatch from success.
                        JSONObject wholeJsonObj = new JSONObject(true);
                        String retMessage = "token unuseful";
                        retJSONObject.put("method", method);
                        retJSONObject.put("code", -1003);
                        retJSONObject.put("retMsg", retMessage);

                        wholeJsonObj.put("dataLength", "0000000000");
                        wholeJsonObj.put("data", retJSONObject);

                        String postJson = wholeJsonObj.toJSONString().trim();
                        wholeJsonObj.put("dataLength", String.format("%010d", postJson.length()));
                        postJson = wholeJsonObj.toJSONString().trim();

                        System.out.println(postJson);
                        outputStream.write(postJson.getBytes());
                        System.out.println(wholeJsonObj.toJSONString() + "\n =============结束==============");

                    }

                }

                // Heartbeat: validates the token and, on success, records this socket under the
                // uuid and replies "success"; on failure it replies -1003.
                if (method.equals("keepalive")) {
                    String uuid = jsonObject.getString("uuid");
                    String mac = jsonObject.getString("mac");
                    // getIntValue gives 0 when device_type is absent, so a missing field does not
                    // throw.
                    int devType = jsonObject.getIntValue("device_type");
                    String time = jsonObject.getString("timestamp");
                    String softVersion = jsonObject.getString("soft_version");
                    String token = jsonObject.getString("token");
                    String compToken = SocketThread.tokenMap.get(uuid);// getAccessToken發給此機台的token

                    JSONObject postJson = new JSONObject();

                    postJson.put("method", method);
                    postJson.put("uuid", uuid);
                    postJson.put("mac", mac);
                    postJson.put("devType", devType);
                    postJson.put("time",time);
                    postJson.put("softVersion", softVersion);

                    JSONObject retJSONObject = new JSONObject();

                    // Set to 0 here, so the success reply below is the one sent whenever the token
                    // check passes.
                    retCode = 0;

                    /**
                     * Token简单验证
                     */
                    if (compToken != null && compToken.equals(token) && !compToken.equals("")) {
                        // A later keepalive for the same uuid from another connection overwrites
                        // this entry with that connection's socket.
                        SocketThread.socketMap.put(uuid, socket);// 登記機台socket，供HTTP端以uuid查找
                        if (retCode == 0) {
                            JSONObject wholeJsonObj = new JSONObject(true);
                            String retMessage = "success";
                            retJSONObject.put("code", retCode);
                            retJSONObject.put("retMsg", retMessage);

                            // Echoes the request's method and uuid so the device can match the
                            // reply to its heartbeat.
                            retJSONObject.put("method", jsonObject.getString("method"));
                            retJSONObject.put("uuid", jsonObject.getString("uuid"));

                            wholeJsonObj.put("dataLength", "0000000000");
                            wholeJsonObj.put("data", retJSONObject);

                            String returnJson = wholeJsonObj.toJSONString().trim();
                            // Same two-pass length fill as the sync reply.
                            wholeJsonObj.put("dataLength", String.format("%010d", returnJson.length()));
                            returnJson = wholeJsonObj.toJSONString().trim();
                            System.out.println(returnJson);

                            outputStream.write(returnJson.getBytes());

                            System.out.println(wholeJsonObj.toJSONString() + "\n =============结束==============");
                        }
                        if (retCode == -1002) {
                            JSONObject wholeJsonObj = new JSONObject(true);
                            String retMessage = "device is  not  in  list, heartbeat not effect ";

                            retJSONObject.put("method", "keepalive");
                            retJSONObject.put("code", retCode);
                            retJSONObject.put("retMsg", retMessage);

                            wholeJsonObj.put("dataLength", "0000000000");
                            wholeJsonObj.put("data", retJSONObject);

                            String returnJson = wholeJsonObj.toJSONString().trim();
                            wholeJsonObj.put("dataLength", String.format("%010d", returnJson.length()));
                            returnJson = wholeJsonObj.toJSONString().trim();
                            System.out.println(returnJson);

                            outputStream.write(returnJson.getBytes());
                            System.out.println("\n設備不在列表中，心跳無效");
                            System.out.println( wholeJsonObj.toJSONString() + "\n =============结束==============");
                        }

                    } else {
                        // Sent whether the uuid has no stored token or a different one; the socket
                        // is not registered in this case.
                        JSONObject wholeJsonObj = new JSONObject(true);
                        String retMessage = "token expired";
                        retJSONObject.put("method", "keepalive");
                        retJSONObject.put("code", -1003);
                        retJSONObject.put("retMsg", retMessage);

                        wholeJsonObj.put("dataLength", "0000000000");
                        wholeJsonObj.put("data", retJSONObject);

                        String returnJson = wholeJsonObj.toJSONString().trim();
                        wholeJsonObj.put("dataLength", String.format("%010d", returnJson.length()));
                        returnJson = wholeJsonObj.toJSONString().trim();
                        System.out.println(returnJson);
                        outputStream.write(returnJson.getBytes());
                        System.out.println(wholeJsonObj.toJSONString() + "\n =============结束==============");

                    }
                }

                // Device report of a face update: maps result.errorcode to a status text, stores
                // it in result.result, and forwards the whole result object to the local port via
                // client(); nothing is written back to the device.
                if (method.equals("sw_server_update_pic"))
                {
                    // index_id and uuid feed only the log line at the end of this branch.
                    int serverId = jsonObject.getIntValue("index_id");
                    String cloudseeNO = jsonObject.getString("uuid");

                    String OutputJson,State = "";

                    // A missing result object gives null, and the getIntValue call throws, ending
                    // the connection; a missing errorcode reads as 0 and is treated as success.
                    JSONObject resultObj = jsonObject.getJSONObject("result");
                    int errCode = resultObj.getIntValue("errorcode");

                    String imageState ="";//image staus
                    // Each known code picks a fixed status text; for example, -2004 selects the
                    // invalid-JPG text.
                    switch (errCode) {
                        case 0:
                            imageState="人脸下发成功";
                            State = "人臉庫修改成功";
                            break;
                        case -1003:
                            System.out.println("errcode：Token無效");
                            imageState="token无效";
                            State = "Token無效";
                            break;
                        case -1004:
                            System.out.println("errcode：設備在伺服器中沒有註冊");
                            imageState="设备在服务器平台没注册";
                            State = "設備在伺服器中沒有註冊";
                            break;
                        case -2001:
                            System.out.println("errcode：JSON字串轉換JavaScript數值或物件錯誤");
                            imageState="cjson prase err";
                            State = "JSON字串轉換JavaScript數值或物件錯誤";
                            break;
                        case -2002:
                            System.out.println("errcode：超過資料庫的最大數量");
                            imageState="exceed max database num";
                            State = "超過資料庫的最大數量";
                            break;
                        case -2003:
                            System.out.println("errcode：無法取得Java Feature");
                            imageState="get feature failed";
                            State = "無法取得Java Feature";
                            break;
                        case -2004:
                            System.out.println("errcode：無效的JPG圖檔格式");
                            imageState="invaild jpg format";
                            State = "無效的JPG圖檔格式";
                            break;
                        case -2005:
                            System.out.println("errcode：SDcard 無法讀取");
                            imageState="sdcard is not available";
                            State = "SDcard 無法讀取";
                            break;
                        case -2006:
                            System.out.println("errcode：Model SDK 無法正常初始化");
                            imageState="model sdk not init";
                            State = "Model SDK 無法正常初始化";
                            break;
                        // Unrecognised codes are rewritten to -1000 in the forwarded object, while
                        // the log line still prints the device's original code from errCode.
                        default:
                            System.out.println("undefined errcode");
                            State = "undefined errcode";
                            resultObj.put("errorcode",-1000);
                            break;
                    }

                    retCode = 0;

                    // Puts the status text beside errorcode, so the forwarded JSON carries both
                    // the numeric code and its text.
                    resultObj.put("result",State);
                    OutputJson = resultObj.toJSONString().trim();
                    // Blocking call that opens a fresh connection per report; its IO errors are
                    // printed and swallowed, so the loop goes on.
                    client(OutputJson);

                    System.out.println(serverId + "/t" + cloudseeNO + "/t" + errCode);
                    System.out.println("\n =============结束==============");


                }

                // Same handling as the update report, differing only in the success text.
                if (method.equals("sw_server_add_pic"))
                {
                    int serverId = jsonObject.getIntValue("index_id");
                    String cloudseeNO = jsonObject.getString("uuid");

                    String OutputJson,State = "";

                    JSONObject resultObj = jsonObject.getJSONObject("result");
                    int errCode = resultObj.getIntValue("errorcode");

                    String imageState ="";//image staus
                    switch (errCode) {
                        case 0:
                            imageState="人脸下发成功";
                            State = "人臉庫新增成功";
                            break;
                        case -1003:
                            System.out.println("errcode：Token無效");
                            imageState="token无效";
                            State = "Token無效";
                            break;
                        case -1004:
                            System.out.println("errcode：設備在伺服器中沒有註冊");
                            imageState="设备在服务器平台没注册";
                            State = "設備在伺服器中沒有註冊";
                            break;
                        case -2001:
                            System.out.println("errcode：JSON字串轉換JavaScript數值或物件錯誤");
                            imageState="cjson prase err";
                            State = "JSON字串轉換JavaScript數值或物件錯誤";
                            break;
                        case -2002:
                            System.out.println("errcode：超過資料庫的最大數量");
                            imageState="exceed max database num";
                            State = "超過資料庫的最大數量";
                            break;
                        case -2003:
                            System.out.println("errcode：無法取得Java Feature");
                            imageState="get feature failed";
                            State = "無法取得Java Feature";
                            break;
                        case -2004:
                            System.out.println("errcode：無效的JPG圖檔格式");
                            imageState="invaild jpg format";
                            State = "無效的JPG圖檔格式";
                            break;
                        case -2005:
                            System.out.println("errcode：SDcard 無法讀取");
                            imageState="sdcard is not available";
                            State = "SDcard 無法讀取";
                            break;
                        case -2006:
                            System.out.println("errcode：Model SDK 無法正常初始化");
                            imageState="model sdk not init";
                            State = "Model SDK 無法正常初始化";
                            break;
                        // As in the update report, unknown codes become -1000 before forwarding.
                        default:
                            System.out.println("undefined errcode");
                            State = "undefined errcode";
                            resultObj.put("errorcode",-1000);
                            break;
                    }

                    retCode = 0;

                    resultObj.put("result",State);
                    OutputJson = resultObj.toJSONString().trim();
                    client(OutputJson);

                    System.out.println(serverId + "/t" + cloudseeNO + "/t" + errCode);
                    System.out.println("\n =============结束==============");

                }

                // Batch add report: result is read as JSON text and parsed as a json-lib array,
                // one element per face. Each element's index_id and errorcode are only logged;
                // nothing is forwarded or sent back.
                if (method.equals("sw_server_add_multiple_pic"))
                {
                    String resultobj = jsonObject.getString("result");
                    JSONArray devJsonArray = JSONArray.fromObject(resultobj);
                    String cloudseeNO = jsonObject.getString("uuid");
                    for (int i = 0; i < devJsonArray.size(); i++) {

                        net.sf.json.JSONObject devObj = devJsonArray.getJSONObject(i);
                        // getInt throws when a key is missing or not numeric, which ends the whole
                        // connection rather than skipping the element.
                        int serverId = devObj.getInt("index_id");
                        int errCode = devObj.getInt("errorcode");
                        String imageState ="";//image staus
                        String State = "";
                        switch (errCode) {
                            case 0:
                                imageState="人脸下发成功";
                                State = "人臉庫新增成功";
                                break;
                            case -1003:
                                System.out.println("errcode：Token無效");
                                imageState="token无效";
                                State = "Token無效";
                                break;
                            case -1004:
                                System.out.println("errcode：設備在伺服器中沒有註冊");
                                imageState="设备在服务器平台没注册";
                                State = "設備在伺服器中沒有註冊";
                                break;
                            case -2001:
                                System.out.println("errcode：JSON字串轉換JavaScript數值或物件錯誤");
                                imageState="cjson prase err";
                                State = "JSON字串轉換JavaScript數值或物件錯誤";
                                break;
                            case -2002:
                                System.out.println("errcode：超過資料庫的最大數量");
                                imageState="exceed max database num";
                                State = "超過資料庫的最大數量";
                                break;
                            case -2003:
                                System.out.println("errcode：無法取得Java Feature");
                                imageState="get feature failed";
                                State = "無法取得Java Feature";
                                break;
                            case -2004:
                                System.out.println("errcode：無效的JPG圖檔格式");
                                imageState="invaild jpg format";
                                State = "無效的JPG圖檔格式";
                                break;
                            case -2005:
                                System.out.println("errcode：SDcard 無法讀取");
                                imageState="sdcard is not available";
                                State = "SDcard 無法讀取";
                                break;
                            case -2006:
                                System.out.println("errcode：Model SDK 無法正常初始化");
                                imageState="model sdk not init";
                                State = "Model SDK 無法正常初始化";
                                break;
                            // Unknown codes leave State empty and are not rewritten to -1000 here.
                            default:
                                break;
                        }

                        retCode = 0;
                        System.out.println(serverId + "/t" + cloudseeNO + "/t" + errCode);
                    }
                    System.out.println("\n =============结束==============");

                }
                // Delete report: same mapping and forwarding as the update report, with the delete
                // success text.
                if (method.equals("sw_server_del_pic"))
                {
                    System.out.println("删除图片");
                    int serverId = jsonObject.getIntValue("index_id");
                    String cloudseeNO = jsonObject.getString("uuid");

                    String OutputJson,State = "";

                    JSONObject resultObj = jsonObject.getJSONObject("result");
                    int errCode = resultObj.getIntValue("errorcode");

                    String imageState ="";//image staus
                    switch (errCode) {
                        case 0:
                            imageState="人脸下发成功";
                            State = "人臉庫刪除成功";
                            break;
                        case -1003:
                            System.out.println("errcode：Token無效");
                            imageState="token无效";
                            State = "Token無效";
                            break;
                        case -1004:
                            System.out.println("errcode：設備在伺服器中沒有註冊");
                            imageState="设备在服务器平台没注册";
                            State = "設備在伺服器中沒有註冊";
                            break;
                        case -2001:
                            System.out.println("errcode：JSON字串轉換JavaScript數值或物件錯誤");
                            imageState="cjson prase err";
                            State = "JSON字串轉換JavaScript數值或物件錯誤";
                            break;
                        case -2002:
                            System.out.println("errcode：超過資料庫的最大數量");
                            imageState="exceed max database num";
                            State = "超過資料庫的最大數量";
                            break;
                        case -2003:
                            System.out.println("errcode：無法取得Java Feature");
                            imageState="get feature failed";
                            State = "無法取得Java Feature";
                            break;
                        case -2004:
                            System.out.println("errcode：無效的JPG圖檔格式");
                            imageState="invaild jpg format";
                            State = "無效的JPG圖檔格式";
                            break;
                        case -2005:
                            System.out.println("errcode：SDcard 無法讀取");
                            imageState="sdcard is not available";
                            State = "SDcard 無法讀取";
                            break;
                        case -2006:
                            System.out.println("errcode：Model SDK 無法正常初始化");
                            imageState="model sdk not init";
                            State = "Model SDK 無法正常初始化";
                            break;
                        // Unknown codes are forwarded as -1000 here as well.
                        default:
                            System.out.println("undefined errcode");
                            State = "undefined errcode";
                            resultObj.put("errorcode",-1000);
                            break;
                    }

                    retCode = 0;
                    resultObj.put("result",State);
                    OutputJson = resultObj.toJSONString().trim();
                    client(OutputJson);

                    System.out.println(serverId + "/t" + cloudseeNO + "/t" + errCode);
                    System.out.println("\n =============结束==============");

                }
                // Batch delete is only noted in the log; there is no reply and no forwarding.
                if (method.equals("sw_server_del_multiple_pic"))
                {
                    System.out.println("删除多张图片");
                }

                // Flushes after every message, whether or not a branch wrote a reply.
                outputStream.flush();
            }

        } catch (Exception e) {
            // Any failure ends the loop; the device sees the connection close rather than an error
            // reply.
            System.out.println("SocketService run() Error");
            e.printStackTrace();
        } finally {
            // Matches by reference, so only entries pointing at this socket are removed; if the
            // uuid was since registered by a newer connection, that entry stays.
            SocketThread.socketMap.values().removeIf(registered -> registered == socket);// 連線結束，移除登記
            try {
                // Closing the socket also closes the streams taken from it in run().
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /** 讀出一則完整的JSON訊息（一次read可能只有半則，或含多則）；連線結束時回傳null */
    private static byte[] readMessage(InputStream inputStream) throws IOException {
        // Scans byte by byte, tracking brace depth outside strings. For example, for {"a":"}"} the
        // quoted } is skipped, and the last } takes depth from 1 to 0 and returns all nine bytes.
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // depth counts open braces; inString and escaped make braces and quotes inside string
        // literals count as plain text.
        int depth = 0;
        boolean inString = false, escaped = false;
        int b;
        while ((b = inputStream.read()) != -1) {
            // Every byte is kept, including whitespace or other bytes before the first {, which
            // become part of the returned message.
            message.write(b);
            if (escaped) {
                escaped = false;
            } else if (inString) {
                // A backslash inside a string marks the next byte as escaped, so \" does not end
                // the string.
                escaped = b == '\\';
                // A quote ends the string; any other byte, including the backslash, keeps it open.
                inString = b != '"';
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
            } else if (b == '}' && depth > 0 && --depth == 0) {
                // Returns as soon as the outermost object closes, leaving later bytes in the
                // stream for the next call. A } seen at depth 0 is kept as data and does not end
                // the message.
                return message.toByteArray();
            }
        }
        // End of stream: any partly read message is dropped, and null tells run() to stop.
        return null;
    }

    /**
     * Forwards one result string to a listener on localhost port 6666, opening and closing a new
     * connection for each call.
     */
    public static  void client(String result){
        String serverName = "localhost";
        int port = 6666;
        try {
            Socket client = new Socket(serverName, port);
            OutputStream outToServer = client.getOutputStream();
            DataOutputStream out = new DataOutputStream(outToServer);
            // writeUTF sends a two-byte length followed by modified UTF-8, so the receiver must
            // decode that format. Strings longer than 65535 encoded bytes throw
            // UTFDataFormatException, an IOException caught below.
            out.writeUTF(result);
            client.close();
        } catch (IOException e) {
            // Connection failures, such as nothing listening on the port, are printed and not
            // rethrown, so the caller's message loop continues.
            e.printStackTrace();
        }
    }

}
