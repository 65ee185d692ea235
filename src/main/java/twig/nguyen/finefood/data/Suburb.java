/*
 * A suburb name with a postcode; toString leaves the postcode out when it is not positive.
 */
package twig.nguyen.finefood.data;

public class Suburb {
	public String name;
	public int postcode;

	public Suburb(String suburb, int postcode) {
		this.name = suburb;
		this.postcode = postcode;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(this.name);
		// Name "X" with postcode 2000 gives "X : 2000", and with postcode 0 it gives just "X".
		if (this.postcode > 0)
			sb.append(" : ").append(this.postcode);
		return sb.toString();
	}
}
