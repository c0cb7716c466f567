package com.lordara.core.util;

import com.lordara.core.INISAFECore;

/**
 * The Class SimpleStringTokenizer.
 */

 
public class SimpleStringTokenizer
{
	/** The delimiter. */
	public String delimiter = null;	
	
	/** The delimiter length. */
	public int delimiterLength = 0;
	
    /** The source string. */
    public String source = null;
    
    /** The source length. */
    public int sourceLength = 0;
    
    /** The position. */
    public int position = 0;

    /**
     * <pre>
     * 생성자
     * </pre>
     *
     * @param s the s
     * @param delim the delim
     */
    public SimpleStringTokenizer(String s, String delim)
    {
        // s and delim must be non-null, and their lengths are cached here. The delimiter is
        // matched as a whole string, not as a set of characters, and empty tokens between adjacent
        // delimiters are returned.
        source = s;
        sourceLength = source.length();
        delimiter = delim;
        delimiterLength = delimiter.length();
    }

    /**
     * 테스트용 메인
     *
     * @param Strings the strings
     * @throws Exception the exception
     */
    public static void main(String[] Strings)
        throws Exception
    {
        try
        {
            SimpleStringTokenizer myTknr = 
            		new SimpleStringTokenizer("0181927$서울$0039$demouser$20040522201207$000036$$998$에러$10149474$5070928709212614031", "$");
            while(myTknr.hasMoreTokensX())
            {
                myTknr.nextToken();
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }

        return;
    }

    /**
     * <pre>
     * Delimeter 로 분리된 문자열 반환
     * </pre>
     *
     * @return the string
     */
    public String nextToken()
    {
        //구분자가 없으면 구분자를 source length 만큼 검색(-1)
        int nextDelimiter = source.indexOf(delimiter, position);
        int currentPosition = position;

        // For "a$$b" with "$", successive calls return "a", "", "b", leaving position at 2, 3 and
        // then 4.
        if( currentPosition == nextDelimiter  )	//prefix가 delimeter인 경우.
        {
            position = currentPosition + delimiterLength;
            return new String("");
        }
        else if( nextDelimiter == -1 )	//delimeter 가 없는 경우
        {
            // The last token runs to the end and position becomes sourceLength. After "a$" returns
            // "a", position is 2, so hasMoreTokens is false and no trailing empty token is
            // produced.
            String subStr = source.substring(currentPosition, sourceLength) ;
            position = sourceLength;

            return subStr;
        }
        else	//delimeter 가 있는 경우
        {
            String subStr = source.substring(currentPosition, nextDelimiter);
            position = nextDelimiter + delimiterLength;

            return subStr;
        }
    }

    /**
     * <pre>
     * Delimeter 를 넣어 반환
     * </pre>
     *
     * @param d the d
     * @return the string
     */
    public String nextToken(String d)
    {
        int nextDelimiter = 0;
        // d applies to this call only; the delimiter field is unchanged, so hasMoreTokens still
        // tests the constructor's delimiter.
        int delimLen	  = d.length();

        //구분자가 없으면 구분자를 source length 만큼 검색(-1)
				nextDelimiter = source.indexOf(d, position);
        

        int currentPosition = position;

        if( currentPosition == nextDelimiter  )
        {
            position = currentPosition + delimLen;
            return new String("");
        }
        else if( nextDelimiter == -1 )
        {
           	String subStr = source.substring(currentPosition, sourceLength) ;
            position = sourceLength;

            return subStr;
        }
        else
        {
        		String subStr = source.substring(currentPosition, nextDelimiter);
            position = nextDelimiter + delimLen;

            return subStr;
        }
    }//end of nextToken

    /**
     * <pre>
     * 해당 위치가 끝인지 검색
     * </pre>
     *
     * @return true, if successful
     */
    public boolean hasMoreTokens()
    {
        // True while a delimiter remains at or after position, or while unread text remains.
        if( source.indexOf(delimiter, position) >= 0 )
            return true;

        if( position < sourceLength )  //이미 검색했지만 delimeter이 없는 경우.
            return true;

        return false;
    }
    
    /**
     * <pre>
     * 해당 위치가 끝인지 검색
     * </pre>
     *
     * @return true, if successful
     */
    public boolean hasMoreTokensX()
    {
        // Same test as hasMoreTokens.
        if( source.indexOf(delimiter, position) >= 0 )
            return true;

        if( position < sourceLength )  //이미 검색했지만 delimeter이 없는 경우.
            return true;

        return false;
    }

    /**
     * <pre>
     * 해당 위치가 끝인지 검색
     * </pre>
     *
     * @return true, if successful
     */
    public boolean hasMoreElements()
    {
        return hasMoreTokens();
    }

    /**
     * <pre>
     * 번째에 있는 것을 얻어온다.( delimeter는 한 종류만 사용.)
     * </pre>
     *
     * @param count the count
     * @return the string
     * @throws Exception the exception
     */
    public String hasTokenth(int count) throws Exception
    {
        // Index is zero-based, counted from the start of source, and ignores position. For
        // "a$b$c", count 2 skips two delimiters to offset 4 and returns "c". A count of 0 or below
        // returns the first token.
        int tempPosition = 0;

        for( int i = 0; i < count; i++)
        {
            tempPosition = source.indexOf(delimiter, tempPosition);

            //구분자를 못찾으면.
            if( tempPosition == -1 )
            {
                // Asking past the last delimiter throws; for "a$b", count 2 fails here.
                INISAFECore.CoreLogger(1, "count out of bound");
                throw new Exception("count out of bound");
            }

            tempPosition += delimiterLength;
        }

        int end_position = source.indexOf(delimiter, tempPosition);

        if( end_position == -1 )
        {
            return source.substring(tempPosition, sourceLength);
        }
        else if( end_position == tempPosition )
        {
            return "";
        }
        else
        {
            return source.substring(tempPosition, end_position);
        }
    }
  
    /**
     * <pre>
     * 번째에 있는 것을 얻어온다.
     * </pre>
     *
     * @param count the count
     * @param d the d
     * @return the string
     * @throws Exception the exception
     */
    public String hasTokenth(int count, String d) throws Exception
    {
        // Same as hasTokenth(int) but uses d for this call.
        int tempPosition = 0;

        int delim_len	= d.length();


        for( int i = 0; i < count; i++)
        {
            tempPosition = source.indexOf(d, tempPosition);

						if( tempPosition == -1 )
            {
                INISAFECore.CoreLogger(1, "count out of bound");
                throw new Exception("count out of bound");
            }

            tempPosition += delim_len;
        }

        int end_position = source.indexOf(d, tempPosition);


        if( end_position == -1 )
        {
            return source.substring(tempPosition, sourceLength);
        }
        else if( end_position == tempPosition )
        {
            return "";
        }
        else
        {
            return source.substring(tempPosition, end_position);
        }
    }


    /**
     * <pre>
     * 전체 구분자 갯수를 리턴한다(delimeter은 한 종류만 사용)
     * </pre>
     *
     * @return the int
     */
    public int countToken()
    {
        // Counts delimiter occurrences, not tokens: "a$b$c" gives 2. The search resumes after each
        // match, so matches never overlap; "$$$" with "$$" gives 1.
        int delim_len = delimiter.length();

        int count = 0;
        int delim_idx = 0;
        int last_idx = 0;


        do
        {
            last_idx = source.indexOf(delimiter, delim_idx);

            if( last_idx < 0 )
                break;
            delim_idx = last_idx + delim_len;
            count++;

        }while(true);

        return count;
    }

}
