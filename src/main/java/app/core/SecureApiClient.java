/*
 * Client for an encrypted JSON API. The constructor checks the server's EC public key, and
 * handshake derives a per-session key through ECDH and HKDF. request sends each call inside an
 * AES-GCM encrypted, HMAC-signed envelope, and the reply is checked the same way. Session state
 * (sessionKey, sessionId, sendSeq, sessionExpiry, activeHost) is shared by these methods; request,
 * handshake, refreshSession and clearSession are synchronized. request handshakes lazily, and for
 * non-/auth/ paths it also runs refreshSession using the stored refresh token.
 */
package app.core;

import com.dalmelin.app.App;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SecureApiClient{
public final ArrayList<String> hosts;
public final PublicKey serverKey;
public final ConfigMap config;
public final String deviceId,appVersion;
public final HostSet tokenStore;
/**
 * activeHost is the last host whose handshake succeeded and is tried first next time.
 */
public String activeHost,sessionId;
/**
 * sessionKey serves both AES-GCM and HMAC; null means no session.
 */
public byte[]sessionKey;
/**
 * sendSeq restarts at 0 on each handshake; once the clock reaches sessionExpiry, request
 * handshakes again.
 */
public long sendSeq,sessionExpiry;
public SecureApiClient(List<String>h,Map<String,Object>c,String key,String device,String version,HostSet store)throws IOException,InvalidKeyException,NoSuchAlgorithmException,InvalidKeySpecException,InvalidParameterSpecException{
// An empty host list is rejected up front, since handshake needs at least one candidate.
if(h.isEmpty())throw new IOException("no hosts");
hosts=new ArrayList<>(h);config=new ConfigMap(c);
// Strips the PEM armour and all whitespace, leaving base64 for the X.509 key spec.
String pem=key.replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replaceAll("\\s","");
PublicKey public_=KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ByteUtils.decode(pem)));
// Only keys whose curve order equals that of secp256r1 are accepted; any other order fails with
// InvalidKeyException("curve").
BigInteger order=((ECPublicKey)public_).getParams().getOrder();
AlgorithmParameters expectedParams=AlgorithmParameters.getInstance("EC");
expectedParams.init(new ECGenParameterSpec("secp256r1"));
if(!order.equals(expectedParams.getParameterSpec(ECParameterSpec.class).getOrder()))throw new InvalidKeyException("curve");
// Round-trips the key through the Utils encoder and decoder, so any exception they raise surfaces
// at construction rather than at handshake.
Utils.decodePublicKey(Utils.encodePublicKey(public_));serverKey=public_;deviceId=device;appVersion=version;tokenStore=store;
}
public final synchronized Map<String,Object>request(String method,String path,String body,boolean retry)throws IOException,GeneralSecurityException,ApiException{
// The path must be a slash followed only by letters, digits and _/?=&.- characters, with no '..'.
// For example, /user/profile?x=1 passes and /a/../b fails.
if(!path.matches("/[A-Za-z0-9_/?=&.-]+")||path.contains(".."))throw new IllegalArgumentException("API path");
// For /auth/ paths a fresh handshake alone suffices. Other paths also run refreshSession, which
// throws UNAUTHORIZED when no refresh token is stored.
if(sessionKey==null||sessionExpiry<=Utils.clock.now()){handshake();if(!path.startsWith("/auth/"))refreshSession();}
try{return sendEnvelope(method,path,body);}
catch(ApiException e){if(retry&&(e.code.equals("SESSION_EXPIRED")||e.code.equals("REPLAY_DETECTED")||e.code.equals("REPLAY"))){handshake();if(!path.startsWith("/auth/"))refreshSession();return sendEnvelope(method,path,body);}if(e.code.equals("SESSION_EXPIRED")||e.code.equals("REPLAY_DETECTED")||e.code.equals("REPLAY"))clearSession();throw e;}
}
/**
 * Zeroes the key bytes before dropping the reference, and resets seq and expiry so request treats
 * the session as absent.
 */
public final synchronized void clearSession(){if(sessionKey!=null)Arrays.fill(sessionKey,(byte)0);sessionKey=null;sessionId=null;sendSeq=0;sessionExpiry=0;}
// Encrypts and signs the body into an envelope, sends it, then verifies and decrypts the reply.
public final Map<String,Object>sendEnvelope(String method,String path,String body)throws GeneralSecurityException,ApiException{
// Each call takes the next sequence number, for example 1 after a handshake. That number stays
// consumed even if a later step throws.
JsonParser.parse(body);long seq=sendSeq+1;sendSeq=seq;byte[]key=sessionKey;String sid=sessionId;long ts=Utils.clock.now();
byte[]plain=body.getBytes(StandardCharsets.UTF_8),nonce=new byte[16],iv=new byte[12];ByteUtils.random.nextBytes(nonce);ByteUtils.random.nextBytes(iv);
if(seq<1||ts<1||sid.indexOf('|')>=0)throw new GeneralSecurityException("metadata");
String nb64=ByteUtils.encode(nonce);byte[]sealed=Utils.aesGcm(true,key,iv,Utils.envelopeAad(sid,seq,ts,nb64).getBytes(StandardCharsets.UTF_8),plain);
// Java GCM output is the ciphertext followed by a 16-byte tag, so it is split into ct and tag. The
// HMAC covers sid, seq, ts, nonce and ct.
String ct=ByteUtils.encode(Arrays.copyOf(sealed,sealed.length-16)),tag=ByteUtils.encode(Arrays.copyOfRange(sealed,sealed.length-16,sealed.length)),sig=ByteUtils.encode(ByteUtils.hmac(key,Utils.signingInput(sid,seq,ts,nb64,ct).getBytes(StandardCharsets.UTF_8)));
LinkedHashMap<String,Object>envelope=JsonParser.mapOf("v",1,"sid",sid,"seq",seq,"ts",ts,"nonce",nb64,"iv",ByteUtils.encode(iv),"ct",ct,"tag",tag,"sig",sig);
// GET is mapped to POST; other methods pass through unchanged.
String edgeMethod=method.equals("GET")?"POST":method;
// The path gets the /api/v1 prefix, and the session id is passed to config.send alongside the
// envelope.
Map<String,Object>outer=JsonParser.parse(config.send(activeHost,"/api/v1"+path,edgeMethod,sessionId,JsonParser.toJson(envelope)));
if(outer.containsKey("error"))throw buildError(outer);
byte[]rk=sessionKey;String rsid=sessionId;long now=Utils.clock.now();
try{long rseq=JsonParser.requireLong(outer,"seq"),rts=JsonParser.requireLong(outer,"ts");
String rnonce64=JsonParser.requireString(outer,"nonce"),rct=JsonParser.requireString(outer,"ct");
// The reply must echo version 1, this session id and the exact seq sent, carry a 16-byte nonce,
// and have a timestamp within 300 of now. For example, with now=1000, an rts from 700 to 1300
// passes.
if(JsonParser.requireLong(outer,"v")!=1||!rsid.equals(JsonParser.requireString(outer,"sid"))||rseq!=seq||rseq<1||rts<now-300||rts>now+300||ByteUtils.decode(rnonce64).length!=16)throw new GeneralSecurityException("envelope metadata");
byte[]rsig=ByteUtils.decode(JsonParser.requireString(outer,"sig")),rtag=ByteUtils.decode(JsonParser.requireString(outer,"tag"));
// The tag must be 16 bytes and the signature 32. The HMAC is compared in constant time before any
// decryption.
if(rtag.length!=16||rsig.length!=32||!MessageDigest.isEqual(rsig,ByteUtils.hmac(rk,Utils.signingInput(rsid,rseq,rts,rnonce64,rct).getBytes(StandardCharsets.UTF_8))))throw new GeneralSecurityException("envelope authentication");
// GCM decryption needs the ciphertext and tag joined again, and it fails if either of them or the
// AAD was altered.
plain=Utils.aesGcm(false,rk,ByteUtils.decode(JsonParser.requireString(outer,"iv")),Utils.envelopeAad(rsid,rseq,rts,rnonce64).getBytes(StandardCharsets.UTF_8),ByteUtils.concat(ByteUtils.decode(rct),rtag));
}catch(IllegalArgumentException e){throw new GeneralSecurityException("invalid envelope",e);}
Map<String,Object>response=JsonParser.parse(new String(plain,StandardCharsets.UTF_8));
// An inner ok that is anything other than true becomes an ApiException built from the decrypted
// body.
if(!Boolean.TRUE.equals(response.get("ok")))throw buildError(response);
// Map data is returned as is; any other value, including null or a list, is wrapped under items.
Object data=response.get("data");if(data instanceof Map<?,?>)return JsonParser.asMap(data);return JsonParser.mapOf("items",data);
}
// Runs an ECDH handshake against each host in turn, starting with the last one that worked.
public final synchronized void handshake(){
// Clears the old session first, then moves activeHost to the front so the other hosts serve as
// fallbacks in list order.
clearSession();ArrayList<String>candidates=new ArrayList<>(hosts);if(activeHost!=null){candidates.remove(activeHost);candidates.add(0,activeHost);}
Exception failure=null;for(String host:candidates){try{
// Each attempt uses a fresh P-256 key pair and a 16-byte client nonce.
KeyPairGenerator g=KeyPairGenerator.getInstance("EC");g.initialize(new ECGenParameterSpec("secp256r1"));KeyPair pair=g.generateKeyPair();byte[]nonce=new byte[16];ByteUtils.random.nextBytes(nonce);
Map<String,Object>response=verifyResponse(config.send(host,"/api/v1/handshake","POST",null,JsonParser.toJson(JsonParser.mapOf("v",1,"client_pub",ByteUtils.encode(Utils.encodePublicKey(pair.getPublic())),"client_nonce",ByteUtils.encode(nonce),"device_id",deviceId,"app_version",appVersion,"platform","android","ts",Utils.clock.now()))));
long ts=JsonParser.requireLong(response,"ts"),ttl=JsonParser.requireLong(response,"ttl");String sid=JsonParser.requireString(response,"session_id");byte[]serverNonce=ByteUtils.decode(JsonParser.requireString(response,"server_nonce"));
// The server time must be within 300 of local time, ttl within 1..43200, the nonce 16 bytes and
// the session id 32 characters of [A-Za-z0-9_-]. Any failure moves on to the next host.
if(JsonParser.requireLong(response,"v")!=1||Math.abs(ts-Utils.clock.now())>300||ttl<1||ttl>43_200||serverNonce.length!=16||!sid.matches("[A-Za-z0-9_-]{32}"))throw new GeneralSecurityException("handshake parameters");
byte[]peer=Utils.decodePublicKey(ByteUtils.decode(JsonParser.requireString(response,"server_pub"))),secret=Utils.ecdh(pair.getPrivate(),peer);
// The key comes from HKDF over the ECDH secret, both nonces and a fixed label, and the raw secret
// is wiped afterwards.
sessionKey=Utils.hkdf(secret,ByteUtils.concat(nonce,serverNonce),"sample-envelope-v1".getBytes(StandardCharsets.UTF_8));Arrays.fill(secret,(byte)0);
// Expiry is set ttl after the local clock; returning here skips the remaining hosts.
sessionId=sid;sendSeq=0;sessionExpiry=Utils.clock.now()+ttl;activeHost=host;return;
}catch(Exception e){failure=e;}}
// After every host has failed, only the last host's exception is thrown, without being declared.
throw sneakyThrow(failure==null?new IOException("handshake failed"):failure);
}
public final synchronized void refreshSession()throws IOException,GeneralSecurityException,ApiException{
String refreshToken=null;
// Any failure reading the store is treated like a missing token.
try{refreshToken=((App)tokenStore.context).secureStore.getString("refresh_token");}catch(Exception e){/* an unreadable store counts as signed out */}
// A missing or empty token throws UNAUTHORIZED. The token and timestamp are signed by tokenStore,
// and the refresh_token from the reply replaces the stored one.
if(refreshToken==null||refreshToken.isEmpty())throw new ApiException("UNAUTHORIZED",0);if(sessionKey==null)handshake();long now=Utils.clock.now();Map<String,Object>response=sendEnvelope("POST","/auth/refresh",JsonParser.toJson(JsonParser.mapOf("refresh_token",refreshToken,"device_id",deviceId,"ts",now,"device_sig",tokenStore.deviceSignature(refreshToken,now))));((App)tokenStore.context).secureStore.putString("refresh_token",JsonParser.requireString(response,"refresh_token"));}
public final Map<String,Object>verifyResponse(String raw){
try{
// Error replies become an ApiException before any signature check.
Map<String,Object>outer=JsonParser.parse(raw);if(outer.containsKey("error"))throw buildError(outer);
byte[]payload=ByteUtils.decode(JsonParser.requireString(outer,"payload")),sig=ByteUtils.decode(JsonParser.requireString(outer,"sig"));
// The payload bytes are verified with SHA256withECDSA against the server key checked in the
// constructor, and they are parsed only after they pass.
Signature verifier=Signature.getInstance("SHA256withECDSA");verifier.initVerify(serverKey);verifier.update(payload);
if(!verifier.verify(sig))throw new GeneralSecurityException("server signature");
return JsonParser.parse(new String(payload,StandardCharsets.UTF_8));
}catch(Throwable t){throw sneakyThrow(t);}
}
public static ApiException buildError(Map<String,Object>outer){
// An error value that is not a map gives SERVER_ERROR with no retry delay.
Object err=outer.get("error");if(!(err instanceof Map<?,?>))return new ApiException("SERVER_ERROR",0);
Map<String,Object>error=JsonParser.asMap(err);long retry=0;Object details=error.get("details");
if(details instanceof Map<?,?>)retry=JsonParser.optLong(JsonParser.asMap(details),"retry_after",0);
// retry_after is clamped to 0..3600; for example, 7200 becomes 3600 and -5 becomes 0.
return new ApiException(JsonParser.optString(error,"code","SERVER_ERROR"),(int)Math.max(0,Math.min(3600,retry)));
}
// Rethrows any throwable, checked or not, without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable>RuntimeException sneakyThrow(Throwable thrown)throws T{throw(T)thrown;}
}
