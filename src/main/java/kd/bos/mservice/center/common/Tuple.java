/*
 * Immutable pair of two values, built by the constructor or by create.
 */
package kd.bos.mservice.center.common;

public class Tuple<S1, S2> {
	public final S1 item1;
	public final S2 item2;

	public static <S1, S2> Tuple<S1, S2> create(S1 item1, S2 item2) {
		return new Tuple<>(item1, item2);
	}

	public Tuple(S1 item1, S2 item2) {
		this.item1 = item1;
		this.item2 = item2;
	}
}
