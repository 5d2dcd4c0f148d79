/*
 * Mutable pair of nodes named left and right; the no-argument constructor starts both as null, and
 * each side can be replaced independently through its setter.
 */
package fr.sydemex.codeglimpse.util.synctex.data;

import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexNode;

public class SynctexNodeSet {

  private SynctexNode left;
  private SynctexNode right;

  public SynctexNodeSet() {
    this(null, null);
  }

  public SynctexNodeSet(SynctexNode left, SynctexNode right) {
    this.left = left;
    this.right = right;
  }

  public SynctexNode getLeft() {
    return left;
  }

  public void setLeft(SynctexNode left) {
    this.left = left;
  }

  public SynctexNode getRight() {
    return right;
  }

  public void setRight(SynctexNode right) {
    this.right = right;
  }

}
