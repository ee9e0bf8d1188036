/*
 * Root class whose equals compares references, so an object equals only itself.
 */
package java.lang;

public class Object {

	public Object() {
	}

	public boolean equals(Object obj) {
		return (this == obj);
	}

}
