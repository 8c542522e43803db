/*
 * Tests two StringUitls helpers. containsChineseChar should be false for Latin letters, and
 * isPicture should be true for a name ending in .jpg.
 */
package androidTest;

import junit.framework.TestCase;

import com.garbenor.utils.StringUitls;

import org.junit.Test;

public class StringUtilTest extends TestCase {

	@Test
	public void testContainsChineseChar(){
		
		boolean isContain = StringUitls.containsChineseChar("djdsjjjdj");
		assertEquals(false, isContain);
	}
	
	@Test
	public void testIsPicture(){
		
	
		boolean isContain = StringUitls.isPicture("djdsjjjdj.jpg");
		assertEquals(true, isContain);	
	}

    
}
