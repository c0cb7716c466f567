package com.lordara.inisafesign;

import com.lordara.inisafesign.util.SignUtil;

/**
 * 예제: 파일 내용을 NPKI 인증서와 개인키로 서명하고, 검증한 뒤 서명자와 원문을 출력한다.
 * <pre>
 * java com.lordara.inisafesign.SignExample &lt;인증서(DER/PEM)&gt; &lt;개인키&gt; &lt;비밀번호&gt; &lt;파일&gt;
 * </pre>
 */
public class SignExample
{
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.out.println("usage: SignExample <certificate (DER or PEM)> <NPKI private key> <password> <file>");
			return;
		}
		byte[] signed = new INISAFESign().signFile(args[0], args[1], args[2], args[3]);

		INISAFESign verifier = new INISAFESign();
		verifier.setSignedData(signed);
		System.out.println("verified : " + verifier.verifyPKCS7());
		System.out.println("signer   : " + verifier.getCertificate().getSubjectDN());
		System.out.println("signed at: " + verifier.getSigningTime());
		System.out.println("data     : " + verifier.getData());
		System.out.print(SignUtil.covertP7SignedDataToPem(signed));
	}
}
