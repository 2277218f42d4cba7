/*
 * Integration tests that drive the running gestorProperties servlet over HTTP and check substrings
 * of the returned HTML. Parameter m picks the action (1 read, 2 save, 3 list a group, 4 list all),
 * act chooses between the database and the in-memory map, and actServers forwards a change to
 * other servers. All tests share one server's state and JUnit fixes no order, so each test first
 * saves the properties it later reads.
 */
package properties.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

public class PropertiesControllerIT {

	/**
	 * it.port must be supplied by the build, with the server already running on that port.
	 */
	private static final String SERVER = "http://localhost:" + System.getProperty("it.port");

	private static String get(String query) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "/gestorProperties?" + query).openConnection();
		try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole body as one token; an HTTP error
			// status makes getInputStream throw before this line.
			return scanner.useDelimiter("\\A").next();
		}
	}

	/** Con weblogic.Name en la tabla, lo guardado solo en el mapa dura entre peticiones */
	@BeforeClass
	public static void guardaWeblogicName() throws IOException {
		get("m=2&property=weblogic.Name&value=weblogic.Name");
	}

	@Test
	public void menuYOpcionNoValida() throws IOException {
		String res = get("");
		assertTrue(res.contains("Opciones:") && res.contains("Opcion no valida: 0"));
		assertTrue(get("m=7").contains("Opcion no valida: 7"));
		// A non-numeric m falls back to option 0.
		assertTrue(get("m=x").contains("Opcion no valida: 0"));
	}

	@Test
	public void recuperarProperty() throws IOException {
		get("m=2&property=test.leer&value=abc");
		assertTrue(get("m=1&property=test.leer").contains("Property: test.leer tiene el valor: abc"));
		assertTrue(get("m=1&property=test.noexiste").contains("La variable test.noexiste no existe"));
		get("m=2&property=test.vacio&value=&act=false");
		// An empty value stored only in the map is reported as having no value, not as missing.
		assertTrue(get("m=1&property=test.vacio").contains("La variable test.vacio no tiene valor"));
		// A name without a dot gets its own message, different from an unknown group.key.
		assertTrue(get("m=1&property=sinpunto").contains("No existe la propiedad o no tiene valor: sinpunto"));
	}

	@Test
	public void guardarEnLaBBDDReemplazaElValor() throws IOException {
		get("m=2&property=test.guardar&value=1");
		String res = get("m=2&property=test.guardar&value=2&act=true");
		// With act=true the save reports the database, and the reload on the next line shows the
		// row now holds 2.
		assertTrue(res.contains("Se ha guardado la propiedad: test.guardar tiene el valor: 2") && res.contains("En la BBDD"));
		assertTrue(get("m=4&act=true").contains("<b>test.guardar</b> => <b>2</b>"));
	}

	@Test
	public void guardarEnElMapaYListar() throws IOException {
		get("m=2&property=test.tabla&value=t");
		assertTrue(get("m=2&property=test.mapa&value=m&act=false").contains("En el Mapa"));
		String mapa = get("m=4");
		assertTrue(mapa.contains("Datos del Mapa") && mapa.contains("<b>test.mapa</b> => <b>m</b>") && mapa.contains("<b>test.tabla</b>"));
		String bbdd = get("m=4&act=true");
		assertTrue(bbdd.contains("Actualizado de la BBDD") && bbdd.contains("<b>test.tabla</b> => <b>t</b>"));
		// Reloading from the database drops test.mapa, which was only ever stored in the map.
		assertFalse(bbdd.contains("test.mapa"));
	}

	@Test
	public void passwordEncriptado() throws IOException {
		String res = get("m=2&property=ws.pass&value=secreto");
		assertTrue(res.contains("En la BBDD"));
		assertTrue(get("m=1&property=ws.pass").contains("Property: ws.pass tiene el valor: "));
		// Without act the value goes to the database, and the stored form listed there does not
		// contain the plain password.
		assertFalse(get("m=4&act=true").contains("secreto"));
	}

	@Test
	public void propiedadesDeUnGrupo() throws IOException {
		get("m=2&property=grupo.clave&value=1");
		get("m=2&property=grupoextra.otra&value=2");
		String res = get("m=3&group=grupo");
		assertTrue(res.contains("- clave<br>"));
		// grupoextra shares the prefix but is a different group, and grup on the next line matches
		// no group at all.
		assertFalse(res.contains("otra"));
		assertTrue(get("m=3&group=grup").contains("No existe este grupo de propiedades"));
	}

	@Test
	public void actualizarServidores() throws IOException {
		String res = get("m=2&property=ws.servers&value=" + SERVER + "&act=false&actServers=true");
		assertTrue(res.contains("Server: " + SERVER + " ==> respuesta: 200"));
		// The value is URL-encoded so its & and = survive the request and the forwarding; the
		// read-back shows & HTML-escaped.
		res = get("m=2&property=test.reenvio&value=" + URLEncoder.encode("a b&c=d", "UTF-8") + "&act=false&actServers=true");
		assertTrue(res.contains("respuesta: 200") && get("m=1&property=test.reenvio").contains("tiene el valor: a b&amp;c=d"));
		res = get("m=4&act=true&actServers=true");
		// ws.servers was saved with act=false, so reloading from the database removes it and the
		// forwarding then fails with this error.
		assertTrue(res.contains("<p style=\"color:red;\">Error: ************ La variable ws.servers no existe"));
	}

	@Test
	public void ipOHostQueNoCoinciden() throws IOException {
		// The local address passes the ip check and reaches the option switch, where 9 is not a
		// valid option.
		assertTrue(get("m=9&ip=" + InetAddress.getLocalHost().getHostAddress()).contains("Opcion no valida: 9"));
		assertTrue(get("m=9&ip=nowhere").contains("La ip o el host indicados no coinciden"));
		assertTrue(get("m=9&host=nowhere").contains("La ip o el host indicados no coinciden"));
	}
}
