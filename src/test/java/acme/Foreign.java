package acme;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * An object of no log class, for the bin file probe; it notes when it is read back.
 */
public class Foreign implements Serializable {

	private static final long serialVersionUID = 1L;

	public static boolean read;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		read = true;
	}
}
