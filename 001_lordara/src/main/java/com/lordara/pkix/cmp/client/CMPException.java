package com.lordara.pkix.cmp.client;

/**
 * A failed CMP exchange. The code tells the kind of failure (1 message or exchange, 3 key store,
 * 4 unsupported request); a refusal by the CA also carries its PKIStatus and PKIFailureInfo bits.
 */
public class CMPException extends Exception
{
	private final int errorCode;
	private int classCode = -1;
	private int methodCode = 0;

	public CMPException(int errorCode, String guideMessage)
	{
		super(guideMessage);
		this.errorCode = errorCode;
	}

	/** A refusal by the CA: status is its PKIStatus, failInfo its PKIFailureInfo bits. */
	public CMPException(int errorCode, String guideMessage, int status, int failInfo)
	{
		this(errorCode, guideMessage);
		this.classCode = status;
		this.methodCode = failInfo;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getGuideMessage()
	{
		return getMessage();
	}

	/** The CA's PKIStatus for a refusal, -1 for a failure on this side. */
	public int getClassCode()
	{
		return classCode;
	}

	/** The CA's PKIFailureInfo bits for a refusal, else 0. */
	public int getMethodCode()
	{
		return methodCode;
	}
}
