/*
 * Runs one request/response exchange with a remote host over TCP, encrypting the first 208 request
 * bytes with a session key agreed during each call. Each service call generates a new 1024-bit RSA
 * pair and connects. It sends the bare modulus, reads back a 128-byte RSA-encrypted seed key,
 * decrypts it and expands it into round keys that sendData and receiveData then pass to seedx. The
 * socket, its streams and the key material live in instance fields that every call overwrites and
 * that release clears in a finally block, so concurrent calls on one instance would share them.
 * The two service overloads differ only in how they report results and failures.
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

	/**
	 * Set by initConnect and reset to null by release at the end of every service call.
	 */
	private Socket socket = null;
	private DataOutputStream dos = null;
	private DataInputStream dis = null;

	private RSAPublicKey pubKey;
	private PrivateKey privKey;

	/**
	 * Length of a trailing digest. At 0 the request gets no digest bytes, the receive paths copy
	 * none, and compHash accepts every reply.
	 */
	private static final int HASH_LEN = 0;
	/**
	 * Only the first REQ_LEN bytes of a request are encrypted; any bytes after them are sent as
	 * given.
	 */
	private static final int REQ_LEN = 208;
	/**
	 * Reply length used when the 4-byte header is not all digits.
	 */
	private static final int RESP_LEN = 480;

	/**
	 * Round keys expanded from pbUserKey; they must be set before sendData or receiveData run.
	 */
	int pdwRoundKey[];
	byte[] pbUserKey;

	/**
	 * Returns the decrypted reply or an ASCII error code: "-1" if the connect failed, "-4" on a
	 * timeout waiting for the seed, "-5" if seed decryption or request encryption failed, "-2" if
	 * the send failed, "-3" if the reply header could not be read. Any other exception prints a
	 * trace and yields null. sendmsg must hold at least REQ_LEN bytes.
	 */
	public byte[] service(String vanIp, int vanPort, byte[] sendmsg) {
		try {
			rsaKeyGenerator();
			// A 1024-bit modulus gives toByteArray 129 bytes: a leading zero sign byte plus 128
			// magnitude bytes. Skipping index 0 sends exactly 128 bytes, which is also the size of
			// the RSA block read back.
			byte pubMod[] = pubKey.getModulus().toByteArray();

			int res = initConnect(vanIp, vanPort);
			byte[] encryptSeed = null;

			if (res == -1) {
				return "-1".getBytes();
			}
			try {
				dos.write(pubMod, 1, pubMod.length-1);
				dos.flush();

				encryptSeed = new byte[pubMod.length-1];
				
				// The 4-second timeout stays on the socket, so it also bounds later reads in
				// receiveData. Only a timeout becomes -4; other I/O errors reach the outer catch.
				socket.setSoTimeout(4000);
				dis.readFully(encryptSeed, 0, encryptSeed.length);
			} catch (SocketTimeoutException se) {
				System.out.println("service() RSA public key Error : " + se.toString());
				return "-4".getBytes();
			}

			// PKCS#1 v1.5 unpadding recovers the seed key; a mismatched key or a corrupt block
			// makes doFinal throw, which is reported as -5.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privKey);
			try {
				pbUserKey = cipher.doFinal(encryptSeed);
			} catch (Exception e) {
				System.out.println("service() RSA Seed Decrypt Error : " + e.toString());
				return "-5".getBytes();
			}

			pdwRoundKey = new int[32];
			seedx.SeedEncRoundKey(pdwRoundKey, pbUserKey);

			// sendData returns only 1, -2 or -5, so falling through this check means the send
			// succeeded.
			int rs = sendData(sendmsg);
			if (rs != 1) {

				if (rs == -2) {
					return "-2".getBytes();
				} else if (rs == -5) {
					return "-5".getBytes();
				}
			}
			// Kept inside the try so that release in finally runs only after the reply has been
			// read.
			return receiveData();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release();
		}
		return null;
	}
	
	/**
	 * Performs the same exchange but writes the reply into recvmsg and returns a status: 1 on
	 * success, the same -1, -4, -5, -2 and -3 codes, and -9 for any other exception, such as a
	 * failed body read. recvmsg must be large enough for the reply, RESP_LEN bytes on the
	 * fixed-length path.
	 */
	public int service(String vanIp, int vanPort, byte[] sendmsg, byte[] recvmsg) {
		try {
			rsaKeyGenerator();
			byte pubMod[] = pubKey.getModulus().toByteArray();

			int res = initConnect(vanIp, vanPort);
			byte[] encryptSeed = null;

			if (res == -1) {
				return -1;
			}
			try {
				dos.write(pubMod, 1, pubMod.length-1);
				dos.flush();

				encryptSeed = new byte[pubMod.length-1];
				
				socket.setSoTimeout(4000);
				dis.readFully(encryptSeed, 0, encryptSeed.length);
			} catch (SocketTimeoutException se) {
				System.out.println("service() RSA public key Error : " + se.toString());
				return -4;
			}

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privKey);
			try {
				pbUserKey = cipher.doFinal(encryptSeed);
			} catch (Exception e) {
				System.out.println("service() RSA Seed Decrypt Error : " + e.toString());
				return -5;
			}

			pdwRoundKey = new int[32];
			seedx.SeedEncRoundKey(pdwRoundKey, pbUserKey);

			int rs = sendData(sendmsg);
			if (rs != 1) {

				if (rs == -2) {
					return -2;
				} else if (rs == -5) {
					return -5;
				}
			}
			// Only -3 is checked; any other result is the byte count copied into recvmsg, which is
			// discarded.
			if (receiveData(recvmsg) == -3) {
				return -3;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -9;
		} finally {
			release();
		}
		return 1;
	}
	
	/**
	 * A new pair per call means no RSA key is reused between exchanges.
	 */
	private void rsaKeyGenerator() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair keyPair = kpg.genKeyPair();

		pubKey = (RSAPublicKey) keyPair.getPublic();
		privKey = keyPair.getPrivate();
	}

	/**
	 * Returns -1 instead of throwing when the connect fails; the data streams provide the
	 * exact-length readFully calls used later.
	 */
	private int initConnect(String vanIp, int vanPort) throws Exception {
		try {
			socket = new Socket(vanIp, vanPort);
			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());
		} catch (Exception e) {
			System.out.println("initConnect() Error :" + e.toString());
			return -1;
		}
		return 1;
	}

    /**
     * Closes the input stream, the output stream and then the socket, ignoring close errors, and
     * nulls each field so a repeated release does nothing.
     */
    private void release() {
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception e) {
            };
            dis = null;
        }
        if (dos != null) {
            try {
                dos.close();
            } catch (Exception e) {
            };
            dos = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            };
            socket = null;
        }
    }
    
	/**
	 * Example: a 250-byte sendBuff is sent as 208 encrypted bytes followed by the 42 plain
	 * trailing bytes, 250 in all, since HASH_LEN is 0. Encryption works in place on the msg copy,
	 * so the caller's array is not changed.
	 */
	private int sendData(byte[] sendBuff) throws Exception {
		byte[] msg = new byte[REQ_LEN];
		System.arraycopy(sendBuff, 0, msg, 0, REQ_LEN);

		try {
			seedx.encrypt(msg, msg, REQ_LEN, pdwRoundKey);
		} catch (Exception e) {
			System.out.println("sendData() Seed Encryption Error :" + e.toString());
			
			return -5;
		}
		byte[] realSendData = new byte[REQ_LEN + HASH_LEN + (sendBuff.length - REQ_LEN)];
		System.arraycopy(msg, 0, realSendData, 0, REQ_LEN);
		System.arraycopy(sendBuff, REQ_LEN, realSendData, REQ_LEN, sendBuff.length - REQ_LEN);

		try {
			dos.write(realSendData, 0, realSendData.length);
			dos.flush();
		} catch (Exception e) {
			System.out.println("sendData() Encryption Data Send Error :" + e.toString());

			// Each buffer is overwritten with 0x01, then 0x09, then 0x00, so it ends as all zeros
			// and no longer holds request bytes; the success path below does the same.
			Arrays.fill(msg, (byte) 0x01);
			Arrays.fill(realSendData, (byte) 0x01);
			Arrays.fill(msg, (byte) 0x09);
			Arrays.fill(realSendData, (byte) 0x09);
			Arrays.fill(msg, (byte) 0x00);
			Arrays.fill(realSendData, (byte) 0x00);
			
			return -2;
		}

		Arrays.fill(msg, (byte) 0x01);
		Arrays.fill(realSendData, (byte) 0x01);

		Arrays.fill(msg, (byte) 0x09);
		Arrays.fill(realSendData, (byte) 0x09);

		Arrays.fill(msg, (byte) 0x00);
		Arrays.fill(realSendData, (byte) 0x00);
	
		return 1;
	}

    /**
     * An empty string returns true because the loop checks nothing.
     */
    public static boolean isNumber(String number) {
        for (int i = 0; i < number.length(); i++) {
            if (!isNumber(number.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNumber(char c) {
        if ('0' <= c && c <= '9') { // 문자를 정수값으로 바교하여 비교
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads a 4-byte header. If all four characters are digits, the header gives the total length
     * including itself; otherwise the reply is RESP_LEN bytes. Example: header "0100" gives a
     * 96-byte body, which is decrypted alone and returned behind the plain header as 100 bytes.
     */
    private byte[] receiveData() throws Exception {

        //읽을 길이 bytes번 만큼 읽기
        byte[] recvSize = new byte[4];
        try {
        	socket.setSoTimeout(4000);
        	// Any failure here, timeout or otherwise, returns "-3" as bytes instead of throwing.
        	dis.readFully(recvSize, 0, recvSize.length);
        } catch (Exception se) {
        	System.out.println("receiveData() Error :" + se.toString());
        	
        	return "-3".getBytes();
        }

        int recvLen = 0;

        String ssize = new String(recvSize);

        //recvLen만큼만 데이터를 읽는다. 실제 데이터는 readFully(byte[], offset, lenth);를 이용해서 읽는다.
        //전체 전문을 한번에 RecvBuff에 넣고 필요한 부분만 자르거나 복사하자.
        if (isNumber(ssize)) {                        //Length가 넘어왔을 경우에는..
            recvLen = Integer.parseInt(ssize) - recvSize.length;
            //Body의 크기가 recvLen이다.
            byte[] recvTemp = new byte[recvLen];
            //전체 전문을 한번에 RecvBuff에 넣고 필요한 부분만 자르거나 복사하자.
            byte[] recvBuff = new byte[recvLen + recvSize.length];
            //recvBuff가 전체 전문 만큼 된다.
            dis.readFully(recvTemp, 0, recvLen);
            //실제 데이터 읽어오기
            seedx.decrypt(recvTemp, recvTemp, recvLen, pdwRoundKey);
            //데이터 복호화하기
            System.arraycopy(recvSize, 0, recvBuff, 0, recvSize.length);
            //읽어왔던 Length를 Copy한다.
            System.arraycopy(recvTemp, 0, recvBuff, recvSize.length, recvLen);
            //실제 Body를 코피한다. 이제 전문이 완성되었다.
            Arrays.fill(recvTemp, (byte) 0x01);
            Arrays.fill(recvTemp, (byte) 0x09);
            Arrays.fill(recvTemp, (byte) 0x00);
            return recvBuff;
        } else {	//Length가 넘어오지 않았을 경우 고정길이로 480 Byte로 한다.
            // On this path the four header bytes are part of the ciphertext: 476 more bytes are
            // read, and all 480 are decrypted together.
            byte[] recvBuff = new byte[RESP_LEN];
            byte[] recvTemp = new byte[RESP_LEN - recvSize.length];
            dis.readFully(recvTemp, 0, recvTemp.length);
            System.arraycopy(recvSize, 0, recvBuff, 0, recvSize.length);
            System.arraycopy(recvTemp, 0, recvBuff, recvSize.length, recvTemp.length);
            seedx.decrypt(recvBuff, recvBuff, RESP_LEN, pdwRoundKey);

            byte[] hashData = new byte[RESP_LEN];
            byte[] recvHash = new byte[16];
            System.arraycopy(recvBuff, 0, hashData, 0, RESP_LEN);
            // With HASH_LEN 0 this copies nothing and compHash accepts without comparing, so the
            // MD5 computed below does not affect the outcome.
            System.arraycopy(recvBuff, RESP_LEN, recvHash, 0, HASH_LEN);

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(hashData);
            byte[] hash = md5.digest();
            if (!compHash(hash, recvHash)) {
                throw new DigestException("md5 error");
            }
			// Clears the working copies; recvBuff is returned to the caller, so it is not cleared.
			Arrays.fill(hashData, (byte) 0x01);
			Arrays.fill(recvHash, (byte) 0x01);
			Arrays.fill(recvTemp, (byte) 0x01);
			
			Arrays.fill(hashData, (byte) 0x09);
			Arrays.fill(recvHash, (byte) 0x09);
			Arrays.fill(recvTemp, (byte) 0x09);
			
			Arrays.fill(hashData, (byte) 0x00);
			Arrays.fill(recvHash, (byte) 0x00);
			Arrays.fill(recvTemp, (byte) 0x00);
			
            return recvBuff;
        }
    }
    
/**
 * Uses the same framing as the other receiveData but copies the decrypted reply into recvmsg and
 * returns its length, or -3 if the header can't be read. It also clears recvBuff, since the caller
 * keeps only recvmsg.
 */
private int receiveData(byte[] recvmsg) throws Exception {

    //읽을 길이 bytes번 만큼 읽기
    byte[] recvSize = new byte[4];
    try {
    	socket.setSoTimeout(4000);
    	dis.readFully(recvSize, 0, recvSize.length);
    } catch (Exception se) {
    	System.out.println("receiveData() Error :" + se.toString());
    	
    	return -3;
    }

    int recvLen = 0;

    String ssize = new String(recvSize);

    //recvLen만큼만 데이터를 읽는다. 실제 데이터는 readFully(byte[], offset, lenth);를 이용해서 읽는다.
    //전체 전문을 한번에 RecvBuff에 넣고 필요한 부분만 자르거나 복사하자.
    if (isNumber(ssize)) {                        //Length가 넘어왔을 경우에는..
        recvLen = Integer.parseInt(ssize) - recvSize.length;
        //Body의 크기가 recvLen이다.

        byte[] recvTemp = new byte[recvLen];
        byte[] recvBuff = new byte[recvLen + recvSize.length];
        //recvBuff가 전체 전문 만큼 된다.

        dis.readFully(recvTemp, 0, recvLen);
        //실제 데이터 읽어오기
        seedx.decrypt(recvTemp, recvTemp, recvLen, pdwRoundKey);
        //데이터 복호화하기
        System.arraycopy(recvSize, 0, recvBuff, 0, recvSize.length);
        //읽어왔던 Length를 Copy한다.
        System.arraycopy(recvTemp, 0, recvBuff, recvSize.length, recvLen);
        //실제 Body를 코피한다. 이제 전문이 완성되었다.

        byte[] hashData = new byte[recvLen + recvSize.length - HASH_LEN];
        byte[] recvHash = new byte[16];

        // Splits the reply into data and a trailing digest; with HASH_LEN 0 the whole reply is
        // data and the digest part is empty.
        System.arraycopy(recvBuff, 0, hashData, 0, recvLen + recvSize.length - HASH_LEN);
        System.arraycopy(recvBuff, recvLen + recvSize.length - HASH_LEN, recvHash, 0, HASH_LEN);

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(hashData);
        byte[] hash = md5.digest();

        if (!compHash(hash, recvHash)) {
            throw new DigestException("md5 error");
        }

        // Example: header "0100" copies 100 bytes into recvmsg, and the method returns 100.
        System.arraycopy(recvBuff, 0, recvmsg, 0, recvLen + recvSize.length - HASH_LEN);

		Arrays.fill(hashData, (byte) 0x01);
		Arrays.fill(recvHash, (byte) 0x01);
		Arrays.fill(recvTemp, (byte) 0x01);
		Arrays.fill(recvBuff, (byte) 0x01);

		Arrays.fill(hashData, (byte) 0x09);
		Arrays.fill(recvHash, (byte) 0x09);
		Arrays.fill(recvTemp, (byte) 0x09);
		Arrays.fill(recvBuff, (byte) 0x09);
		
		Arrays.fill(hashData, (byte) 0x00);
		Arrays.fill(recvHash, (byte) 0x00);
		Arrays.fill(recvTemp, (byte) 0x00);
		Arrays.fill(recvBuff, (byte) 0x00);

        return recvLen + recvSize.length - HASH_LEN;
    } else {	//Length가 넘어오지 않았을 경우 고정길이로 480 Byte로 한다.
        // Fixed-length path: 480 bytes are decrypted as one block, copied whole into recvmsg, and
        // 480 is returned.
        byte[] recvBuff = new byte[RESP_LEN];
        byte[] recvTemp = new byte[RESP_LEN - recvSize.length];
        dis.readFully(recvTemp, 0, recvTemp.length);
        System.arraycopy(recvSize, 0, recvBuff, 0, recvSize.length);
        System.arraycopy(recvTemp, 0, recvBuff, recvSize.length, recvTemp.length);
        seedx.decrypt(recvBuff, recvBuff, RESP_LEN, pdwRoundKey);

        byte[] hashData = new byte[RESP_LEN];
        byte[] recvHash = new byte[16];
        System.arraycopy(recvBuff, 0, hashData, 0, RESP_LEN);
        System.arraycopy(recvBuff, RESP_LEN, recvHash, 0, HASH_LEN);

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(hashData);
        byte[] hash = md5.digest();
        if (!compHash(hash, recvHash)) {
            throw new DigestException("md5 error");
        }
        System.arraycopy(recvBuff, 0, recvmsg, 0, RESP_LEN);

		Arrays.fill(hashData, (byte) 0x01);
		Arrays.fill(recvHash, (byte) 0x01);
		Arrays.fill(recvTemp, (byte) 0x01);
		Arrays.fill(recvBuff, (byte) 0x01);
		
		Arrays.fill(hashData, (byte) 0x09);
		Arrays.fill(recvHash, (byte) 0x09);
		Arrays.fill(recvTemp, (byte) 0x09);
		Arrays.fill(recvBuff, (byte) 0x09);
		
		Arrays.fill(hashData, (byte) 0x00);
		Arrays.fill(recvHash, (byte) 0x00);
		Arrays.fill(recvTemp, (byte) 0x00);
		Arrays.fill(recvBuff, (byte) 0x00);

        return RESP_LEN;
    }
}

/**
 * Compares the two digests as strings built from their bytes; returns false if either one is null.
 */
private boolean compHash(byte[] h1, byte[] h2) {
    if (HASH_LEN == 0) { // 002 는 MD5 가 없다
        return true;
    }
    if (h1 == null || h2 == null) {
        return false;
    }

    String hash1 = new String(h1);
    String hash2 = new String(h2);
    if (hash1.equals(hash2)) {
        return true;
    }

    return false;
}
}
