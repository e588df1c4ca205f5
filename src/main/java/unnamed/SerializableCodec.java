/*
 * Converts a Serializable object to a Base64 string through Java serialization, and back again.
 * Both directions return null for null input and for a caught stream or class error. decode uses
 * the same Base64.DEFAULT flag that encode writes with, so encoded strings round-trip.
 */
package unnamed;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerializableCodec<E> {
	public static String encode(Serializable obj) {
		String stringBase64 =null;
		if(obj!=null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(obj);

				byte[] objBytes = baos.toByteArray();
				stringBase64 = Base64.encodeToString(objBytes, Base64.DEFAULT);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return stringBase64;
	}
	
	public static Serializable decode(String stringBase64) {
		Serializable obj=null;
		// Exceptions other than IOException and ClassNotFoundException, such as one from Base64
		// decoding, are not caught here and reach the caller.
		if(stringBase64!=null) {
			try {
				byte[] objBytes = Base64.decode(stringBase64, Base64.DEFAULT);
				ByteArrayInputStream bais = new ByteArrayInputStream(objBytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				obj = (Serializable)ois.readObject();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return obj;
	}
}
