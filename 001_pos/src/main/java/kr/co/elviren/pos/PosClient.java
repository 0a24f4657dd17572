/*
 * Runs one encrypted request/response exchange with a remote server over a TCP socket. Each
 * service call makes a fresh RSA key pair, connects, sends the public modulus, and decrypts the
 * server's answer with the private key to get a session key, from which the SEED round key is
 * built. sendData then encrypts the first 240 request bytes plus their MD5 digest with that round
 * key. receiveData reads a length-prefixed or fixed 480-byte reply, decrypts it and checks its
 * trailing MD5 digest. The socket, streams and keys live in fields and release clears them in
 * finally, so one instance can serve only one exchange at a time.
 */
package kr.co.elviren.pos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.DigestException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

public class PosClient {
	private Socket socket;
	private DataOutputStream dos;
	private DataInputStream dis;
	
	private RSAPublicKey pubKey;
	private PrivateKey privKey;
	
	private static final int HASH_LEN = 16;
	/**
	 * The first REQ_LEN request bytes plus the HASH_LEN digest make up the 256-byte encrypted
	 * block; RESP_LEN is the reply size used when the reply header is not all digits.
	 */
	private static final int REQ_LEN = 240;
	private static final int RESP_LEN = 480;
	
	/**
	 * Filled from pbUserKey in service and read by both sendData and receiveData, so it must be
	 * built before either runs.
	 */
	int pdwRoundKey[];
	byte pbUserKey[];
	
	// 생성자
	public PosClient() {
		socket = null;
		dos = null;
		dis = null;
	}
	
	// 외부에서 호출하는 서비스 메소드
	public byte[] service(String ip, int port, byte[] reqData)
	{
		// Returns the decrypted reply, or the ASCII text of an error code: "-1" for no connection,
		// "-4" for a timeout during key exchange, "-5" for a session-key decryption or request
		// encryption failure, "-2" for a send failure, and "-3" for an unreadable reply header.
		// Any other exception yields null.
		byte pubMod[] = null;   // RSA 공개키 모듈러스
		
		int ret = -9;
		
		try
		{
			rsaKeyGenerator();
			
			pubMod = pubKey.getModulus().toByteArray();
			
			//-------------------------------------------------------------------------------
			// NICE 서버 접속
			//-------------------------------------------------------------------------------
			ret = initConnect(ip, port);
			if(ret == -1) {
				return "-1".getBytes(); 
			}
			//-------------------------------------------------------------------------------
			// NICE 서버로 공개키 전송	=> 주의 : BIGINT 첫번째값(부호 바이트) 제거
			//-------------------------------------------------------------------------------
			try
			{
				// A 1024-bit modulus with its top bit set gives 129 bytes from toByteArray, the
				// first being a zero sign byte. Skipping it sends the bare 128 bytes, and the
				// server's encrypted answer is read back at that same length.
				dos.write(pubMod, 1, pubMod.length - 1);
				dos.flush();
				
				// 서버로부터 암호화된 시드키 수신
				byte[] encryptSeed = new byte[pubMod.length - 1];
				
				// Each blocking read gives up after 4000 ms. A timeout here is caught below as -4,
				// while other I/O errors fall through to the outer catch.
				socket.setSoTimeout(4000);
				dis.readFully(encryptSeed,0,encryptSeed.length);				
				// 개인키로 복호화
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, privKey);
				try
				{
					pbUserKey = cipher.doFinal(encryptSeed);
				}
				catch(Exception se)
				{
					System.out.println("service() RSA Seed Decrypt Error : " + se.toString());
					return  "-5".getBytes();
				}
				encryptSeed = null; cipher = null;
			}
			catch (SocketTimeoutException e)
			{
				System.out.println("service() RSA public key Error : " + e.toString());
				return "-4".getBytes();
			}
			
			// SEED 라운드키 생성
			pdwRoundKey = new int[32];
			// The round key can only be built after pbUserKey has been decrypted, and both
			// transfer steps below depend on it.
			seedx.SeedEncRoundKey(pdwRoundKey,pbUserKey);
			
			ret = sendData(reqData);
			reqData = null;
			// A return of 1 means the request went out; only -2 and -5 stop the exchange before
			// the reply is read.
			if (ret == -2 || ret == -5) {
				return String.valueOf(ret).getBytes(); 
			}
			
			//-------------------------------------------------------------------------------
			//	NICE 서버 응답 수신
			//-------------------------------------------------------------------------------
			return receiveData();			
		}
		catch (Exception e)
		{
			// Any uncaught failure ends here, including a short request, a bad reply header or a
			// digest mismatch; finally still closes the connection.
			e.printStackTrace();
			return null;
		}
		finally
		{
			release();
			pubMod = null; 
		}
	}
	
	/**
	 * Runs the same exchange as the byte[] overload but returns numeric codes: -1, -4, -5, -2 and
	 * -3 as there, -9 for any other exception, and 1 on success. The reply is written into
	 * respData, which must hold up to 480 bytes for a fixed-size reply.
	 */
	public int service(String ip, int port, byte[] reqData, byte[] respData){
		byte pubMod[] = null;   // RSA 공개키 모듈러스
		
		int ret = -9;
		
		try
		{
			rsaKeyGenerator();
			
			pubMod = pubKey.getModulus().toByteArray();
			
			//-------------------------------------------------------------------------------
			// NICE 서버 접속
			//-------------------------------------------------------------------------------
			ret = initConnect(ip, port);
			if(ret == -1) {
				return -1; 
			}
			//-------------------------------------------------------------------------------
			// NICE 서버로 공개키 전송	=> 주의 : BIGINT 첫번째값(부호 바이트) 제거
			//-------------------------------------------------------------------------------
			try
			{
				dos.write(pubMod, 1, pubMod.length - 1);
				dos.flush();
				
				// 서버로부터 암호화된 시드키 수신
				byte[] encryptSeed = new byte[pubMod.length - 1];
				
				socket.setSoTimeout(4000);
				dis.readFully(encryptSeed,0,encryptSeed.length);				
				// 개인키로 복호화
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, privKey);
				try
				{
					pbUserKey = cipher.doFinal(encryptSeed);
				}
				catch(Exception se)
				{
					System.out.println("service() RSA Seed Decrypt Error : " + se.toString());
					return -5;
				}
				encryptSeed = null; cipher = null;
			}
			catch (SocketTimeoutException e)
			{
				System.out.println("service() RSA public key Error : " + e.toString());
				return -4;
			}
			
			// SEED 라운드키 생성
			pdwRoundKey = new int[32];
			seedx.SeedEncRoundKey(pdwRoundKey,pbUserKey);
			
			ret = sendData(reqData);
			reqData = null;
			if (ret == -2 || ret == -5) {
				return ret; 
			}
			
			//-------------------------------------------------------------------------------
			//	NICE 서버 응답 수신
			//-------------------------------------------------------------------------------
			ret = receiveData(respData);
			// receiveData returns either -3 or a byte count, so any other value counts as success
			// and the count is dropped.
			if (ret == -3) {
				return ret;
			}
			return 1;
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -9;
		}
		finally
		{
			release();
			pubMod = null; 
		}
	}
	
	//---------------------------------------------------------------------
	// rsa key generator
	//---------------------------------------------------------------------
	private void rsaKeyGenerator() throws Exception {
		// A new key pair is made on every call, so no key material carries over between exchanges.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair pair = kpg.genKeyPair();
		pubKey = (RSAPublicKey) pair.getPublic();
		privKey = pair.getPrivate();
	}
	
	private int initConnect(String ip, int port) throws Exception
	{
		try {
			// Any failure to open the socket or its streams is reported as -1 rather than thrown.
			socket = new Socket(ip, port);	
			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());
		}
		catch (Exception e) {
			System.out.println("initConnect() Error :" + e.toString());
			return -1;
		}
		return 1;
	}
	
	private void release()
	{
		// Closes the input stream, then the output stream, then the socket, ignoring close errors.
		// Each field is nulled so the next call starts without stale connections, and the null
		// checks let this run after a failed connect.
		if (dis != null) {
			try { dis.close(); } catch (Exception euio) { }
			dis = null;
		}
		
		if (dos != null) {
			try { dos.close(); } catch (Exception euio) { }
			dos = null;
		}
		
		if (socket != null) {
			try { socket.close(); } catch (Exception euio) { }
			socket = null;
		}
	}
	
	//---------------------------------------------------------------------
	// 데이타 전송
	//---------------------------------------------------------------------
	private int sendData(byte[] sendData) throws Exception
	{
		// sendData must hold at least 240 bytes, or arraycopy throws and service reports the
		// generic failure. For example, a 300-byte request becomes 256 encrypted bytes (240 data
		// bytes plus a 16-byte digest) followed by 60 plain bytes, 316 bytes in all.
		byte[] sendTmp = new byte[256];
		System.arraycopy(sendData, 0, sendTmp, 0, REQ_LEN);
	    
		byte[] sendTmp2 = new byte[REQ_LEN];
		System.arraycopy(sendData, 0, sendTmp2, 0, REQ_LEN);
		
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(sendTmp2);
		
		// The digest of the first 240 bytes fills offsets 240 to 255, so the encrypted block
		// carries its own integrity check.
		System.arraycopy(md5.digest(), 0, sendTmp, REQ_LEN, HASH_LEN);
		
		try
		{
			seedx.encrypt(sendTmp, sendTmp, 256, pdwRoundKey);
		}
		catch (Exception eae)
		{
			System.out.println("sendData() Seed Encryption Error :" + eae.toString());
			return -5;
		}
		
		byte[] tmpFinal = new byte[sendData.length + HASH_LEN];
		System.arraycopy(sendTmp, 0, tmpFinal, 0, 256);
		// Request bytes past offset 240 are appended after the encrypted block without encryption.
		System.arraycopy(sendData, REQ_LEN, tmpFinal, 256, sendData.length - REQ_LEN);
		
		try
		{
			dos.write(tmpFinal,0,tmpFinal.length);
			dos.flush();
			
			// The buffers are overwritten with 1, then 9, then 0, so they end zeroed; the failure
			// path below does the same.
			Arrays.fill(tmpFinal, (byte) 1); 	Arrays.fill(sendTmp, (byte) 1); 	Arrays.fill(sendTmp2, (byte) 1);
			Arrays.fill(tmpFinal, (byte) 9); 	Arrays.fill(sendTmp, (byte) 9); 	Arrays.fill(sendTmp2, (byte) 9);
			Arrays.fill(tmpFinal, (byte) 0); 	Arrays.fill(sendTmp, (byte) 0); 	Arrays.fill(sendTmp2, (byte) 0);
			
		}
		catch (Exception e)
		{
			System.out.println("sendData() Encryption Data Send Error :" + e.toString());

			Arrays.fill(tmpFinal, (byte) 1); 	Arrays.fill(sendTmp, (byte) 1); 	Arrays.fill(sendTmp2, (byte) 1);
			Arrays.fill(tmpFinal, (byte) 9); 	Arrays.fill(sendTmp, (byte) 9); 	Arrays.fill(sendTmp2, (byte) 9);
			Arrays.fill(tmpFinal, (byte) 0); 	Arrays.fill(sendTmp, (byte) 0); 	Arrays.fill(sendTmp2, (byte) 0);
			return -2;
		}
		sendTmp = null; tmpFinal = null; sendTmp2 = null; md5 = null;
		
		return 1;
		
	}

	/**
	 * An empty string returns true because the loop never runs.
	 */
	public static boolean isNumber(String s) {
		int i;
		
		for(i = 0; i < s.length();i++)
		if(!isNumber(s.charAt(i)))
			return false;
		
		return true;
	} 

	public static boolean isNumber(char c) {
		if (c >= '0' && c <= '9')
			return true;
		else
			return false;
	}

	//---------------------------------------------------------------------
	// 데이타 수신
	//---------------------------------------------------------------------
	private byte[] receiveData() throws Exception
	{
		// If all four header bytes are ASCII digits, they give the total length including the
		// header. "0100" means 96 more bytes are read and decrypted, then the first 84 of the 100
		// header-plus-body bytes are hashed and compared with the last 16. A header value below 4
		// gives a negative array size, and that exception reaches service.
		byte[] recvData = new byte[4];
		
		try
		{
			socket.setSoTimeout(4000);    
			dis.readFully(recvData,0,4);
		}
		catch (Exception eud)
		{
			System.out.println("receiveData() Error :" + eud.toString());
			return "-3".getBytes(); 
		}
		
		int lenSum = 0;

		String strLen = new String(recvData);	
	
		if (PosClient.isNumber(strLen))
		{
			lenSum = Integer.parseInt(strLen) - 4;
			
			byte[] postData = new byte[lenSum];
			byte[] getData = new byte[lenSum+4];
			
			dis.readFully(postData,0,lenSum);			
		
			seedx.decrypt(postData, postData, lenSum, pdwRoundKey);
			
			System.arraycopy(recvData, 0, getData, 0, 4);
			System.arraycopy(postData, 0, getData, 4, lenSum);
			
			// 해시 검증
			byte[] postTmp = new byte[lenSum + 4 - HASH_LEN];
			byte[] hashTmp = new byte[HASH_LEN];
			
			System.arraycopy(getData, 0, postTmp, 0, lenSum + 4 - HASH_LEN);
			System.arraycopy(getData, lenSum + 4 - HASH_LEN, hashTmp, 0, HASH_LEN);
			
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(postTmp);
			
			if(!compHash(md5.digest(), hashTmp))
			{
				// A mismatch is thrown rather than returned, so service reports it as null or -9.
				throw new DigestException("md5 error");
			}
			
			Arrays.fill(postTmp, (byte) 1); 		Arrays.fill(hashTmp, (byte) 1); 		Arrays.fill(postData, (byte) 1);
			Arrays.fill(postTmp, (byte) 9); 		Arrays.fill(hashTmp, (byte) 9); 		Arrays.fill(postData, (byte) 9);
			Arrays.fill(postTmp, (byte) 0); 		Arrays.fill(hashTmp, (byte) 0); 		Arrays.fill(postData, (byte) 0);

			return getData;
		}
		else
		{
			 // Otherwise the four header bytes are taken as the start of a fixed 480-byte block.
			 // The whole block, header included, is decrypted before its first 464 bytes are
			 // checked against the last 16.
			 byte[] respData = new byte[RESP_LEN];
			 
			 byte[] getData = new byte[RESP_LEN - 4];
			 
			 dis.readFully(getData, 0, RESP_LEN - 4);
			 
			 System.arraycopy(recvData, 0, respData, 0, 4);
			 System.arraycopy(getData, 0, respData, 4, RESP_LEN - 4);
	
			 seedx.decrypt(respData, respData, RESP_LEN, pdwRoundKey);
			 
			 // 해시 검증
			 byte[] postTmp = new byte[RESP_LEN - HASH_LEN];
			 byte[] hashTmp = new byte[HASH_LEN];
			 
			 System.arraycopy(respData, 0, postTmp, 0, RESP_LEN - HASH_LEN);
			 System.arraycopy(respData, RESP_LEN - HASH_LEN, hashTmp, 0, HASH_LEN);
			 
			 MessageDigest md5 = MessageDigest.getInstance("MD5");
			 md5.update(postTmp);
			 
			 if(!compHash(md5.digest(),hashTmp))
			 {
				 throw new DigestException("md5 error");
			 }
			 
			 Arrays.fill(postTmp, (byte) 1); 		Arrays.fill(hashTmp, (byte) 1); 		Arrays.fill(getData, (byte) 1);
			 Arrays.fill(postTmp, (byte) 9); 		Arrays.fill(hashTmp, (byte) 9); 		Arrays.fill(getData, (byte) 9);
			 Arrays.fill(postTmp, (byte) 0); 		Arrays.fill(hashTmp, (byte) 0); 		Arrays.fill(getData, (byte) 0);
			 
			 return respData;
		}
		
	}
	
	/**
	 * Works like the byte[] overload but copies the verified reply into recvData and returns its
	 * length, or -3 if the header cannot be read.
	 */
	private int receiveData(byte[] recvData) throws Exception
	{
		byte[] getLen = new byte[4];
		
	
		try
		{
			socket.setSoTimeout(4000);
			dis.readFully(getLen,0,4);
		}
		catch (Exception eud)
		{
			System.out.println("receiveData() Error :" + eud.toString());
			return -3; 
		}
		
		int lenSum = 0;

		String strLen = new String(getLen);		
		
		if (PosClient.isNumber(strLen))
		{
			lenSum = Integer.parseInt(strLen) - 4;
			
			byte[] postData = new byte[lenSum];
			byte[] getData = new byte[lenSum+4];
			
			dis.readFully(postData,0,lenSum);			
		
			seedx.decrypt(postData, postData, lenSum, pdwRoundKey);			
			System.arraycopy(getLen, 0, getData, 0, 4);
			System.arraycopy(postData, 0, getData, 4, lenSum);
			
			// 해시 검증
			byte[] postTmp = new byte[lenSum + 4 - HASH_LEN];
			byte[] hashTmp = new byte[HASH_LEN];
			
			System.arraycopy(getData, 0, postTmp, 0, lenSum + 4 - HASH_LEN);
			System.arraycopy(getData, lenSum + 4 - HASH_LEN, hashTmp, 0, HASH_LEN);
			
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(postTmp);
			
			if(!compHash(md5.digest(),hashTmp))
			{
				throw new DigestException("md5 error");
			}
			
			// Only the payload without the digest is copied: 84 bytes for a "0100" header, and
			// that count is returned.
			System.arraycopy(getData, 0, recvData,0,lenSum+4-HASH_LEN);
	
			Arrays.fill(postTmp, (byte) 1); 		Arrays.fill(hashTmp, (byte) 1); 		Arrays.fill(postData, (byte) 1);	Arrays.fill(getData, (byte) 1);
			Arrays.fill(postTmp, (byte) 9); 		Arrays.fill(hashTmp, (byte) 9); 		Arrays.fill(postData, (byte) 9);	Arrays.fill(getData, (byte) 9);
			Arrays.fill(postTmp, (byte) 0); 		Arrays.fill(hashTmp, (byte) 0); 		Arrays.fill(postData, (byte) 0);	Arrays.fill(getData, (byte) 0);
			
			return lenSum+4-HASH_LEN;
		}
		else
		{
			 byte[] getData = new byte[RESP_LEN]; 	 
			 byte[] getData2 = new byte[RESP_LEN - 4];
			  
			 dis.readFully(getData2, 0, RESP_LEN - 4);
			 
			 System.arraycopy(getLen, 0, getData, 0, 4);
			 System.arraycopy(getData2, 0, getData, 4, RESP_LEN - 4);
		
			 seedx.decrypt(getData, getData, RESP_LEN , pdwRoundKey);
			 
			 // 해시 검증
			 byte[] postTmp = new byte[RESP_LEN - HASH_LEN];
			 byte[] hashTmp = new byte[HASH_LEN];
			 
			 System.arraycopy(getData, 0, postTmp, 0, RESP_LEN - HASH_LEN);
			 System.arraycopy(getData, RESP_LEN - HASH_LEN, hashTmp, 0, HASH_LEN);
			 
			 MessageDigest md5 = MessageDigest.getInstance("MD5");
			 md5.update(postTmp);
			 
			 if(!compHash(md5.digest(), hashTmp))
			 {
				 throw new DigestException("md5 error");
			 }
			 
			 // In the fixed-size case all 480 bytes, digest included, are copied and 480 is
			 // returned.
			 System.arraycopy(getData,0,recvData,0,RESP_LEN);
			 
			 Arrays.fill(postTmp, (byte) 1); 		Arrays.fill(hashTmp, (byte) 1); 		Arrays.fill(getData2, (byte) 1);	Arrays.fill(getData, (byte) 1);
			 Arrays.fill(postTmp, (byte) 9); 		Arrays.fill(hashTmp, (byte) 9); 		Arrays.fill(getData2, (byte) 9);	Arrays.fill(getData, (byte) 9);
			 Arrays.fill(postTmp, (byte) 0); 		Arrays.fill(hashTmp, (byte) 0); 		Arrays.fill(getData2, (byte) 0);	Arrays.fill(getData, (byte) 0);
			 
			 return RESP_LEN;
		}
		
	}
	
	//---------------------------------------------------------------------
	// 해쉬 값 비교
	//---------------------------------------------------------------------
	private boolean compHash(byte[] src1,byte[] src2)
	{
		// Decodes both arrays with the platform default charset and compares the resulting
		// strings; a null array counts as a mismatch.
		if (src1 == null || src2 == null)
			return false;
		
		String tmp1, tmp2;
		
		tmp1 = new String(src1);
		tmp2 = new String(src2);
		
		if (tmp1.equals(tmp2))
			return true;
		else
			return false;
	}
}
