/*
 * Holds two JUnit tests whose only assertion compares a constant 5 with itself. test1 also builds
 * a GCIMSystem, one of its inner GetAppExtRunnner objects, a Grp with type and groupid attributes,
 * and a mocked GoComConnection.
 */
package androidTest;

import junit.framework.TestCase;

import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Grp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ExampleTest extends TestCase{
	 List<String> mockList = Mockito.mock(List.class);
	
	   public void test() throws Exception {
	      final int expected = 5;
	      final int reality = 5;
	      assertEquals(expected, reality);
	   }

	   @Test
	public void test1()throws Exception {
		
		
		GCIMSystem s=new GCIMSystem();
		 // GetAppExtRunnner is a non-static inner class, so it needs the outer instance s to be
		 // created.
		 GCIMSystem.GetAppExtRunnner challenger = s.new GetAppExtRunnner();
		 Grp grp=new Grp();
		 grp.mAttris.addAttribute("type","getappext");
		 grp.mAttris.addAttribute("groupid", "jxxx");
		 GoComConnection conn =Mockito.mock(GoComConnection.class);
		 final int expected = 5;
	     final int reality = 5;
		 assertEquals(expected, reality);
	}

}
