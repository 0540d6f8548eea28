/*
 * Validates a backup VPN profile read from JSON and turns it into a proxy configuration that
 * carries a tun file descriptor through a VLESS outbound secured with Reality. parse() is the only
 * way to build an instance, and config() only copies the validated fields into the JSON.
 */
package ru.norvatix.app;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class RealityProfile {private RealityProfile(String server,String uuid,String serverName,String publicKey,String shortId){this.server=server;this.uuid=uuid;this.serverName=serverName;this.key=publicKey;this.shortId=shortId;}
final String server,uuid,serverName,key,shortId;
/**
 * Any missing field throws from getString or getInt. The server must equal the "nl" host and the
 * port must be 443, which is why config() hard-codes 443. The public key must be 43 base64url
 * characters that decode to exactly 32 bytes. The short id must be 2 to 16 hex digits in whole
 * pairs.
 */
static RealityProfile parse(JSONObject json)throws Exception{String server=json.getString("server"),uuid=json.getString("uuid"),name=json.getString("server_name"),key=json.getString("public_key"),shortId=json.getString("short_id");if(!ConfigStore.host("nl").equals(server)||json.getInt("port")!=443||!uuid.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")||name.length()>253||!name.matches("[a-zA-Z0-9](?:[a-zA-Z0-9.-]*[a-zA-Z0-9])?")||!name.contains(".")||!key.matches("[A-Za-z0-9_-]{43}")||!shortId.matches("(?:[0-9a-fA-F]{2}){1,8}")||!"xtls-rprx-vision".equals(json.getString("flow")))throw new IllegalArgumentException("Неверные параметры резервного VPN");if(Base64.getUrlDecoder().decode(key).length!=32)throw new IllegalArgumentException("Неверные параметры резервного VPN");return new RealityProfile(server,uuid,name,key,shortId);}
/**
 * The public key is written as realitySettings "password". All logging is switched off, and the
 * tun descriptor is passed as a string environment value. There is one tun inbound named enot0
 * with MTU 1280 and one outbound tagged proxy.
 */
JSONObject config(int tunFd)throws Exception{JSONObject user=new JSONObject().put("id",uuid).put("encryption","none").put("flow","xtls-rprx-vision");JSONObject realitySettings=new JSONObject().put("serverName",serverName).put("fingerprint","chrome").put("password",key).put("shortId",shortId);JSONObject outbound=new JSONObject().put("tag","proxy").put("protocol","vless").put("settings",new JSONObject().put("vnext",new JSONArray().put(new JSONObject().put("address",server).put("port",443).put("users",new JSONArray().put(user))))).put("streamSettings",new JSONObject().put("network","raw").put("security","reality").put("realitySettings",realitySettings));return new JSONObject().put("log",new JSONObject().put("loglevel","none").put("access","none").put("error","none").put("dnsLog",false)).put("env",new JSONObject().put("xray.tun.fd",Integer.toString(tunFd))).put("inbounds",new JSONArray().put(new JSONObject().put("protocol","tun").put("tag","tun").put("settings",new JSONObject().put("name","enot0").put("mtu",1280)))).put("outbounds",new JSONArray().put(outbound));}}
