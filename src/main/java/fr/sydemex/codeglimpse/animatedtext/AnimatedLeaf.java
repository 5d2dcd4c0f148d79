/*
 * Leaf node weighing 1, or 0 when static.
 */
package fr.sydemex.codeglimpse.animatedtext;

public abstract class AnimatedLeaf extends AnimatedNode  {

	@Override
	public double getWeight() {
		return (isStatic() ? 0 : 1.0);
	}
}
