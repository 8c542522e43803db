/*
 * Checks that StringUitls.containsChineseChar returns false for a string made only of lowercase
 * Latin letters.
 */
package androidTest;

import junit.framework.TestCase;

import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.utils.StringUitls;

import org.junit.Test;

public class GoComConnectionTest extends TestCase {
	public static GoComConnection mConnection;

	@Test
	public void testContainsChineseChar(){
		
		boolean isContain = StringUitls.containsChineseChar("djdsjjjdj");
		assertEquals(false, isContain);
	}
	
    
}
