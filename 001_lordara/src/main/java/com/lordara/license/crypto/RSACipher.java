/*
 * RSA block encryption and decryption with PKCS#1 v1.5-style padding, using the key given to
 * engineInit. engineInit stores the mode and one key and checks which block type may be used with
 * that key; engineSetPadding and engineSetMode choose the padding and the block type before data
 * is processed. engineDoFinal splits the input into blocks, pads each block to the modulus length
 * and passes it to rawCrypt, which runs the key's crypt on the block as an unsigned number.
 * Decryption reverses this, strips the padding and joins the data; with NoPadding the whole input
 * is one raw operation.
 */
package com.lordara.license.crypto;

import com.lordara.license.crypto.asn1.ASN1Util;

import java.math.BigInteger;

/**
 * PKCS#1 ver 1.5 규범에 준하는 RSA 암호화/복호화 기능을 제공한다.
 */
public class RSACipher{
    public static final int ENCRYPT_MODE = 1;

    public static final int DECRYPT_MODE = 2;
	/** 동작모드 */
	public int mode;
	/** PKCS1Padding, NoPadding */
	public int padding = 1;
	/** 알고리즘 수행중 사용하는 공개키 */
	public RSAPublicKey publicKey;
	/** 알고리즘 수행중 사용하는 비밀키 */
	public RSAPrivateKey privateKey;
	/** 블럭 타입 */
	public int paddingType = -1;
	/** 블럭 타입 2에서 사용 */
	public SecureRandom random;

	/**
	 * Returns the number of bytes written. An output array too small for the result makes
	 * arraycopy throw, which is reported as a CryptoException.
	 */
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException{
		byte[] eb = this.engineDoFinal(input, inputOffset, inputLen);
		if(eb == null){
			throw new CryptoException("모듈러 지수승 실패");
		}else{
			try{
				System.arraycopy(eb, 0, output, outputOffset, eb.length);
			}catch(Exception e){
				throw new CryptoException("결과를 갖기에 버퍼가 너무 작습니다.");
			}
			return eb.length;
		}
	}
	
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws CryptoException{
		byte[] internal = new byte[inputLen];
		System.arraycopy(input, inputOffset, internal, 0, inputLen);
		if(this.padding == 2){
			// NoPadding treats the entire input as one number, with no blocking or padding.
			return rawCrypt(internal);
		}
		
		if(this.mode == RSACipher.ENCRYPT_MODE){
			if(this.paddingType == 2 && this.random == null){
				random = RandomFactory.createSecureRandom();
				random.setSeed(System.currentTimeMillis());
			}
			int modBytes = modulusBytes();
			// Each block needs 11 bytes of overhead (leading zero, type byte, at least 8 padding
			// bytes and the zero separator), so 41 bytes is the smallest modulus that still leaves
			// data room.
			if(modBytes < 41){
				throw new CryptoException("모듈러스(modulus)는 적어도 328 비트 이상이어야 합니다.");
			}
			// j is the largest amount of data per block. For a 128-byte modulus j is 117, so 300
			// input bytes give (300+116)/117 = 3 blocks holding 117, 117 and 66 bytes.
			int j = modBytes - 3 - 8;
			int numOfBlock = (inputLen + (j-1)) / j;	
			
			byte[] output = new byte[modBytes * numOfBlock];
			int paddingType = this.paddingType;
			if(paddingType == -1){
				if(this.publicKey != null){
					paddingType = 2;
				}else{
					paddingType = 1;
				}
			}
			
			int ilen = inputLen;
			
			for(int block = 0; block < numOfBlock; block++){
				byte[] input2;
				
				// The last block takes the remainder from the end of the input: 300 - 234 = 66
				// bytes starting at offset 234.
				if((block + 1) == numOfBlock){
					input2 = new byte[ilen - (j * block)];
					int srcOff = inputLen - input2.length;
					System.arraycopy(internal, srcOff, input2, 0, input2.length);
				}else{
					input2 = new byte[j];
					System.arraycopy(internal, block * j, input2, 0, input2.length);					
				}
								
				int input2Len = input2.length;				
				// The padding fills the space left before the data; a 128-byte modulus with 66
				// data bytes gives ps_len = 128 - 3 - 66 = 59.
				int ps_len = modBytes - 3 - input2Len;
				byte[] eb = new byte[modBytes];
				eb[0] = 0;
				eb[1] = (byte)paddingType;
				
				// The filler is chosen by the configured field: 2 gives random nonzero bytes, 0
				// gives zero bytes, and any other value, including -1, gives 0xFF bytes.
				if(this.paddingType == 2){
					for(int i = 0; i < ps_len; i++){
						byte next = 0;
						do{
							next = (byte)(random.nextInt() & 0xff);
							
						}while(next == 0);
						eb[i + 2] = next;
					}
				}else if(this.paddingType == 0){
					if(internal[0] == 0){
						throw new CryptoException("블럭 타입이 0이면 데이터는 0이 아닌 값으로 시작되어야 합니다.");
					}
					for(int i = 0; i < ps_len; i++){
						eb[i + 2] = 0;
					}
				}else{
					for(int i = 0; i < ps_len; i++){
						eb[i + 2] = -1;
					}
				}
				// The zero byte marks where the padding ends and the data starts.
				eb[ps_len + 2] = 0;
				System.arraycopy(input2, 0, eb, ps_len + 3, input2Len);
	
				byte[] cipherData = rawCrypt(eb);
				
				if(cipherData == null){
					throw new CryptoException("encrypted data is null");
				}
				
				// toByteArray drops leading zero bytes, so a shorter result is right-aligned in a
				// zeroed buffer and every block fills exactly modBytes bytes of output.
				if(cipherData.length < modBytes){
					byte[] ced = new byte[modBytes];
					System.arraycopy(cipherData, 0, ced, modBytes - cipherData.length, cipherData.length);
					System.arraycopy(ced, 0, output, block * modBytes, modBytes);		
				}else{
					System.arraycopy(cipherData, 0, output, block * modBytes, modBytes);
				}
			}
			return output;
		}else{
			int modBytes = modulusBytes();
			
			// Ciphertext must consist of whole modulus-sized blocks.
			if(inputLen % modBytes != 0){
				throw new CryptoException("암호화된 메시지가 적절한 길이의 옥테트를 갖지 않습니다.");
			}
			
			int numOfBlock = inputLen / modBytes;
			
			byte[] output = null;
				
			for(int block = 0; block < numOfBlock; block++){
				int j = 0;
				
				byte[] input2 = new byte[modBytes];
				System.arraycopy(internal, block * modBytes, input2, 0, input2.length);
				
				// rawCrypt loses the leading zero byte of a well-formed block, so the block
				// normally comes back one byte shorter than modBytes and starts with the type
				// byte.
				byte[] eb = rawCrypt(input2);
				
				if(eb == null){
					throw new CryptoException("eb is null");
				}
		
				int ebLen = eb.length;
				
				// A full-length result means the first byte was not zero.
				if(ebLen >= modBytes){
					throw new CryptoException("부적당한 PKCS #1 패딩: 선두 0이 없습니다.");
				}else if(ebLen < modBytes - 1){
					if(this.privateKey != null){
						throw new CryptoException("PKCS #1 블럭 타입 0은 비밀키 복호화에 부적당합니다.");
					}
					
					int iType = 0;
					
					if(this.paddingType != -1 && this.paddingType != iType){
						throw new CryptoException("PKCS #1 패딩 타입이 명시된 타입과 일치하지 않습니다.");
					}
					
					if(output != null){
						output = ASN1Util.resizeArray(output, output.length + eb.length);
						System.arraycopy(eb, 0, output, output.length - eb.length, eb.length);
					}else{
						output = new byte[eb.length];
						System.arraycopy(eb, 0, output, 0, eb.length);
					}
					
				}else{
					int iType = eb[0];
					
					if(iType == 1){
						if(this.privateKey != null){
							throw new CryptoException("PKCS #1 블럭 타입 1은 비밀키 복호화에 부적당합니다.");
						}
					}else if(iType == 2){
						if(this.publicKey != null){
							throw new CryptoException("PKCS #1 블럭 타입 2는 공개키 복호화에 부적당합니다.");					
						}
					}else{
						throw new CryptoException("블럭 타입 "+iType+"는 PKCS #1 블럭 타입으로 부적당합니다.");						
					}
					
					if(this.paddingType != -1 && this.paddingType != iType){
						throw new CryptoException("PKCS #1 패딩 타입이 명시된 타입과 일치하지 않습니다.");
					}				
					
					// Starting just after the type byte, the loop scans the padding up to the zero
					// separator; for type 1, every padding byte must be 0xFF.
					for(++j; ; j++){
						int b = eb[j] & 0xFF;
						if(b == 0){
							break;
						}
						
						if(j >= ebLen){
							throw new CryptoException("암호화 블럭은 부적당한 포맷을 갖고 있습니다.");
						}else if(iType == 1 && b != 0xFF){
							throw new CryptoException("패딩 바이트 "+b+"는 블럭 타입 1에 부적당합니다.");
						}
					}
						
					// j - 1 is the padding length: a separator at index 9 gives 8 padding bytes,
					// the minimum allowed.
					if(j - 1 < 8){
						throw new CryptoException("패딩 문자열은 적어도 8 옥테트 길이가 되어야 합니다.");
					}
							
					// The data is everything after the separator.
					byte[] data = new byte[ebLen - j - 1];
					System.arraycopy(eb, j + 1, data, 0, data.length);
					
					if(output != null){
						// Output grows by data.length and the block's data is written into its
						// last bytes, so blocks are joined in order.
						output = ASN1Util.resizeArray(output, output.length + data.length);
						System.arraycopy(data, 0, output, output.length - data.length, data.length);
					}else{
						output = new byte[data.length];
						System.arraycopy(data, 0, output, 0, data.length);
					}
				}
			}
			
			// Null when the input held no blocks.
			return output;
		}
	}

	public int engineGetBlockSize(){
		throw new RuntimeException("지원되지 않는 메소드입니다.");
	}
	
	public byte[] engineGetIV(){
		throw new RuntimeException("지원되지 않는 메소드입니다.");
	}
	
	public int engineGetOutputSize(int inputOffset){
		return 0;
	}
	
	public int engineGetState(){		
		return this.mode;
	}
	
	/**
	 * Both keys are cleared first, so afterwards only the key just given is set; random may be
	 * null, and encryption then creates one when block type 2 is configured.
	 */
	public void engineInit(int opmode, Key key, SecureRandom random) throws CryptoException{
		this.mode = opmode;
		this.random = random;
		this.publicKey = null;
		this.privateKey = null;
		
		try{
			if(key instanceof RSAPublicKey){
				this.publicKey = (RSAPublicKey)key;
			}else if(key instanceof RSAPrivateKey){
				this.privateKey = (RSAPrivateKey)key;
			}else{
				throw new CryptoException("RSA 키가 아닙니다.");
			}
		}catch(CryptoException e){
			throw e;
		}catch(Exception e){
			throw new CryptoException("RSA 키를 초기화할 수 없습니다: " + e.toString());
		}
		
		// Checked only for PKCS1Padding with an explicit block type: type 2 needs a public key to
		// encrypt and a private key to decrypt, while types 0 and 1 need the opposite.
		if(this.padding == 1 && this.paddingType != -1){
			if(opmode == RSACipher.ENCRYPT_MODE){
				if(paddingType == 2){
					if(this.privateKey != null){
						throw new CryptoException("블럭 타입 2의 암호화는 공개키를 사용해야 합니다.");
					}
				}else if(this.publicKey != null){
					throw new CryptoException("블럭 타입 0 또는 1의 암호화는 비밀키를 사용해야 합니다.");
				}
			}else{
				if(paddingType == 2){
					if(this.publicKey != null){
						throw new CryptoException("블럭 타입 2의 복호화는 비밀키를 사용해야 합니다.");
					}
				}else if(this.privateKey != null){
					throw new CryptoException("블럭 타입 0 또는 1의 암호화는 공개키를 사용해야 합니다.");
				}				
			}
		}
	}
	
	public void engineSetMode(String mode) throws CryptoException{
		// "ECB" resets the block type to the default -1; any other mode string must be "0", "1" or
		// "2".
		if(mode.equals("ECB")){
			this.paddingType = -1;
			return;
		}
		
		int paddingMode = -1;
		try{
			paddingMode = Integer.parseInt(mode);
		}catch(NumberFormatException nfe){
			throw new CryptoException("PKCS1Padding에 맞지 않는 블럭 타입입니다.");
		}
		
		if(paddingMode == 0 || paddingMode == 1 || paddingMode == 2){
			this.paddingType = paddingMode;			
		}else{
			throw new CryptoException("블럭 타입은 0, 1, 2 중 하나가 되어야 합니다.");
		}
	}
	
	public void engineSetPadding(String padding) throws CryptoException{
		if(padding.equalsIgnoreCase("PKCS1Padding")){
			this.padding = 1;
		}else if(padding.equalsIgnoreCase("NoPadding")){
			this.padding = 2;
		}else{
			throw new CryptoException("알 수 없는 패딩: " + padding);
		}
	}
	
	public final int modulusBytes(){
		// Starting from zero means that with no key set the method returns 0 bytes.
		BigInteger modulus = BigInteger.ZERO;
		
		if(this.publicKey != null){
			modulus = this.publicKey.getModulus();
		}else if(this.privateKey != null){
			modulus = this.privateKey.getModulus();		
		}
		
		int numOfBitMod = modulus.bitLength();		
		// Rounds bits up to whole bytes: a 1024-bit modulus gives 128 bytes, a 1025-bit one gives
		// 129.
		int numOfBytesMod = (int)((numOfBitMod + 7) / 8);
		return numOfBytesMod;
	}
	
	public final byte[] rawCrypt(byte[] input){
		byte[] output = null;
		
		// Signum 1 reads the bytes as an unsigned big-endian number, so a high first bit does not
		// make it negative.
		BigInteger x = new BigInteger(1, input);
		
		BigInteger y = null;
		
		if(this.publicKey != null){
			y = this.publicKey.crypt(x);
			output = y.toByteArray();
		}else if(this.privateKey != null){
			y = this.privateKey.crypt(x);
			output = y.toByteArray();
		}
		
		// toByteArray adds a leading zero sign byte when the top bit is set, and removing it
		// leaves only the magnitude; with no key, output stays null and null is returned.
		if(output != null && output[0] == 0){
			byte[] data = new byte[output.length - 1];
			System.arraycopy(output, 1, data, 0, output.length - 1);
			return data;
		}else{
			return output;
		}
	}
}
