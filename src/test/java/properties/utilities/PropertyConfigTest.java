/*
 * Checks the typed getters of PropertyConfig: values saved as text with the flag false come back
 * as Long, Integer or Boolean, and text that cannot be converted throws an exception whose message
 * names the expected type.
 */
package properties.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropertyConfigTest {

	@Test
	public void lecturasConTipo() throws Exception {
		PropertyConfig.saveProperty("test.numero", "42", false);
		PropertyConfig.saveProperty("test.flag", "true", false);
		PropertyConfig.saveProperty("test.texto", "abc", false);
		assertEquals(Long.valueOf(42), PropertyConfig.getPropertyLong("test.numero"));
		assertEquals(Integer.valueOf(42), PropertyConfig.getPropertyInteger("test.numero"));
		assertEquals(Boolean.TRUE, PropertyConfig.getPropertyBoolean("test.flag"));
		assertTrue(assertThrows(Exception.class, () -> PropertyConfig.getPropertyLong("test.texto")).getMessage().contains("no es un Long"));
		assertTrue(assertThrows(Exception.class, () -> PropertyConfig.getPropertyInteger("test.texto")).getMessage().contains("no es un Integer"));
		// "42" is a valid number, yet it must still be rejected as a Boolean.
		assertTrue(assertThrows(Exception.class, () -> PropertyConfig.getPropertyBoolean("test.numero")).getMessage().contains("no es un Boolean"));
	}
}
