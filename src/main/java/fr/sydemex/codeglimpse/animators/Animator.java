package fr.sydemex.codeglimpse.animators;

import fr.sydemex.codeglimpse.animatedtext.AnimatedLeaf;
import fr.sydemex.codeglimpse.animatedtext.containers.AnimatedParagraph;
import fr.sydemex.codeglimpse.animatedtext.containers.AnimatedRoot;
import fr.sydemex.codeglimpse.animatedtext.containers.Paragraph;
import fr.sydemex.codeglimpse.animatedtext.containers.Root;
import fr.sydemex.codeglimpse.animatedtext.leaves.AnimatedGlyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.BasicAnimatedLeaf;
import fr.sydemex.codeglimpse.animatedtext.leaves.BasicGlyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.BasicLeaf;
import fr.sydemex.codeglimpse.animatedtext.leaves.BasicLeafGroup;
import fr.sydemex.codeglimpse.animatedtext.leaves.Glyph;
import fr.sydemex.codeglimpse.mapping.IndexMap;
import fr.sydemex.codeglimpse.mapping.IndexRange;
import fr.sydemex.codeglimpse.mapping.IndexSet;
import fr.sydemex.codeglimpse.scheduler.Task;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Basic class for animation construction.
 *
 * An availability method lets the system know whether this animator is
 * applicable given a pair of code view/rendered view.
 *
 * The animator's tasks build an animation for a given pair of views.
 */
public abstract class Animator {

    protected boolean debugMapping = false;

    protected boolean buildParagraphs = true;

    private AnimatedRoot lastAnimation = null;

    /**
     * Coordinate translations applied to inspection objects.
     */
    Point2D codeTranslation;
    Point2D renderedTranslation;

    public boolean isBuildParagraphs() {
        return buildParagraphs;
    }
    public void setBuildParagraphs(boolean buildParagraphs) {
        this.buildParagraphs = buildParagraphs;
    }

    /**
     * Returns whether this animator is able to animate the given pair of views.
     * @param codeComponent
     * @param renderedComponent
     * @return
     */
    public abstract boolean canAnimate(Object codeComponent, Object renderedComponent);

    public abstract Task[] getTasks();

    protected Object scheduledCodeview, scheduledRenderedview;

    public void setCodeView(Object codeview) {
        // Skips the work when the view is already the current or the scheduled one. The resize
        // listener moves from the current view to the new one.
        if((this.codeview == codeview) || (this.scheduledCodeview == codeview)) return;

        // Remove old resize listener and add a new one
        if(this.codeview != null && this.codeview instanceof JComponent) {
            ((JComponent) this.codeview).removeComponentListener(codeResizeListener);
        }
        if(this.scheduledCodeview instanceof JComponent) {
            ((JComponent) this.scheduledCodeview).removeComponentListener(codeResizeListener);
        }
        if(codeview != null && codeview instanceof JComponent) {
            ((JComponent) codeview).addComponentListener(codeResizeListener);
        }

        this.scheduledCodeview = codeview;
        if(this.scheduledCodeview != null) {
            Task[] tasks = getTasks();
            for (Task task : tasks) {
                task.schedule();
            }
        }
    }

    public void setRenderedView(Object renderedView) {
    	this.scheduledRenderedview = renderedView;
        if(this.scheduledRenderedview != null) {
            Task[] tasks = getTasks();
            for (Task task : tasks) {
                task.schedule();
            }
        }
    }

    public void setOrigin(JComponent origin) {
        this.origin = origin;
    }

    public void setDebugMapping(boolean debugMapping) {
        this.debugMapping = debugMapping;
    }

    public AnimatedRoot getAnimation() {
        return lastAnimation;
    }

    protected void setAnimation(AnimatedRoot root) {
        lastAnimation = root;
    }

    protected Color getBackgroundColor(Object component) {
        Color bg = Color.white;
        if(component instanceof JComponent) {
            bg = ((JComponent) component).getBackground();
        }
        // Falls back to white for components that are not JComponent and for a null background.
        if(bg == null) bg = Color.white;
        return bg;
    }

    /**
     * Number of consecutive newlines without text that ends a code paragraph.
     */
    public int getCodeParagraphJump() {
        return 2;
    }

    /**
     * Allowed vertical distance, in line heights, between successive rendered lines of one
     * paragraph.
     */
    public double getRenderedParagraphJump() {
        return 3;
    }

    Object codeview, renderedview;
    JComponent origin;
    Inspector codeInspector, renderedInspector;

    ArrayList<InspectionObject> codeObjects = null, renderedObjects = null;
    String codeText = null, renderedText = null;

    IndexMap indexMap = null;
    ArrayList<IndexSet> startIndexSets, endIndexSets;
    boolean processedStartIndexSets[], processedEndIndexSets[];
    boolean processedCodeCharacters[], processedRenderedCharacters[];

    ArrayList<InspectionParagraph> paragraphs0 = null, paragraphs1 = null;

    /**
     * A listener on the component resize event within the code view. This will force
     * the inspection of the text shown within the real editor and the rebuilding of the
     * paragraph structures.
     */
    ComponentListener codeResizeListener = new ComponentAdapter() {

        Dimension lastSize = null;

        @Override
        public void componentResized(ComponentEvent e) {
            JComponent c = (JComponent)e.getSource();
            // Only a visible component whose size actually changed reschedules inspection. This
            // skips repeated events of the same size.
            if(c.isVisible() && !c.getSize().equals(lastSize)) {
                glyphInspectionTask.schedule();
                lastSize = c.getSize();
            }
        }
    };

	Task[] tasks;
	Task glyphInspectionTask;

	public void setStartIndexSetProcessed(IndexSet set) {
		if(set == null) {
			return;
		}
		// indexOf matches by equals. A set not in the list, such as IndexSet.create(c), only marks
		// its characters.
		int i = startIndexSets.indexOf(set);
		if(i != -1) {
			processedStartIndexSets[i] = true;
		}
		for(int k : set.getIndexArray(false)) {
			processedCodeCharacters[k] = true;
		}
	}

	public void setEndIndexSetProcessed(IndexSet set) {
		if(set == null) return;
		int i = endIndexSets.indexOf(set);
		if(i != -1) {
			processedEndIndexSets[i] = true;
		}
		for(int k : set.getIndexArray(false)) {
			processedRenderedCharacters[k] = true;
		}
	}

	protected boolean processedEndIndexSet(IndexSet set) {
		// True if any equal end set is already marked.
		for(int e=0;e<processedEndIndexSets.length;e++) {
			if(endIndexSets.get(e).equals(set)) {
				if(processedEndIndexSets[e]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
     * Creates the tasks corresponding to this animator.
     */
    public void createTasks() {
        glyphInspectionTask = new Task("Inspecting glyphs", "animator") {
            public void run() {
                if(codeview == null || renderedview == null) return;
                codeObjects = codeInspector.inspectTextView(codeview);
                // If cancelled here, codeObjects already holds the new result while
                // renderedObjects keeps the previous one.
                if(isCanceled()) return;
                renderedObjects = renderedInspector.inspectTextView(renderedview);
                if(isCanceled()) return;

                // Translation is applied after inspection, and null entries are skipped.
                if(codeTranslation != null) {
                    for(InspectionObject obj : codeObjects) {
                        if(obj != null) {
                            obj.translate(codeTranslation.getX(), codeTranslation.getY());
                        }
                    }
                }
                if(renderedTranslation != null) {
                    for(InspectionObject obj : renderedObjects) {
                        if(obj != null) {
                            obj.translate(renderedTranslation.getX(), renderedTranslation.getY());
                        }
                    }
                }
            }
        };

		/**
		 * This is to divide the text into paragraphs and if possible retrieve lines
		 * for purpose of partial line alignments.
		 */
		paragraphBuildingTask = new Task("Retrieving paragraphs","animator") {
			@Override
			public void run() {
				if(codeview == null || renderedview == null) return;
				paragraphs0 = new ArrayList<InspectionParagraph>();
				paragraphs1 = new ArrayList<InspectionParagraph>();

				startIndexSets = indexMap.getStartIndexSets();
				endIndexSets = indexMap.getEndIndexSets();
				processedStartIndexSets = new boolean[startIndexSets.size()];
				processedEndIndexSets = new boolean[endIndexSets.size()];
				processedCodeCharacters = new boolean[codeText.length()];
				processedRenderedCharacters = new boolean[renderedText.length()];

				/**
				 * Implementation of the text paragraph detection algorithm using the following criterion:
				 *
				 * In code view, the text must contain at least <codeParagraphJump> consecutive lines
				 * without any text (aka empty lines).
				 *
				 * In rendered view, successive text lines of the same paragraph must be located at a distance
				 * within <renderedParagraphJump> lines of each other.
				 *
				 * A paragraph ends when either of these conditions is true.
				 */
				int paragraphStartIndex  = 0;
				int codeLinesSinceLastWithText;
				int renderedNumberOfLinesAway = 0;
				boolean sameParagraph = false;
				boolean newParagraph = true;
				boolean stepBackOne = true;
				boolean validParagraph;
				InspectionParagraph codeParagraph = null;
				InspectionParagraph renderedParagraph = null;
				codeLinesSinceLastWithText = 0;
				// This return comes after the lists and processed arrays are allocated. The
				// scenegraph task still finds every set unprocessed and builds the whole animation
				// from transitions.
				if(!buildParagraphs) {
					return;
				}
				for(int i=0;i<codeText.length();i++) {
					if(isCanceled()) return;
					/**
					 * Starting a new paragraph.
					 */
					if(newParagraph) {
						codeParagraph = new InspectionParagraph();
						renderedParagraph = new InspectionParagraph();
						paragraphStartIndex = i;
						newParagraph = false;
						codeLinesSinceLastWithText = 0;
					}

					/**
					 * Does this character belong to the current paragraph ?
					 */
					String s = codeText.substring(i,i+1);
					if(s.equals("\n")) {
						codeLinesSinceLastWithText++;
					}
					else if(s.trim().length()>0) {
						codeLinesSinceLastWithText = 0;
					}
					// Counts newlines since the last non-blank character, and resets on each new
					// paragraph. With a jump of 2, in "a\n\nb" the second '\n' ends the paragraph.
					// Spaces and tabs neither count nor reset. stepBackOne is false, so that '\n'
					// is not re-read.
					if(codeLinesSinceLastWithText >= getCodeParagraphJump()) {
						newParagraph = true;
						validParagraph = false;
						stepBackOne = false;
					}
					else {
						validParagraph = true;
					}

					/**
					 * Updating the paragraph structures for each index set.
					 *
					 * A few cases need to be differentiated.
					 */
					if(validParagraph) {
						IndexSet startIndexSet = IndexSet.create(i);
						InspectionObject codeObject = get(codeObjects,i);
						// Blanks keep the paragraph going but are not added, so they stay
						// unprocessed. The per-character loops later pair them, and
						// createAnimatedLeaf drops a pair that is empty on both sides.
						if(isVisuallyEmpty(codeObject)) {   // character is not visible (typically a blank)
							sameParagraph = true;
						}
						else {
							IndexSet endIndices = indexMap.getEndIndices(startIndexSet);
							/**
							 * A null result may mean two things:
							 *
							 * - either that the trace extractor malfunctioned at this point,
							 * - or that the character is missing in the current index map.
							 *
							 * Because we need to recover from the broken index map, we use our knowledge of code
							 * text contiguity to check for both code and render indexsets which may contain i.
							 * This is done of course at the beginning of a code index set.
							 */
							if(endIndices == null) {
								IndexSet codeIndexSet = null;
								for(int k=0;k<processedStartIndexSets.length;k++) {
									if(!processedStartIndexSets[k]) {
										IndexSet set = startIndexSets.get(k);
										if(set.containsIndex(i)) {
											codeIndexSet = startIndexSets.get(k);
											break;
										}
									}
								}
								/**
								 * Recovery mechanism: shift to codeIndexSet and continue
								 */
								if(codeIndexSet != null && codeIndexSet.rangeCount()==1) {
									startIndexSet = codeIndexSet;
									endIndices = indexMap.getEndIndices(startIndexSet);
									codeObject = aggregateObjects(codeObjects,startIndexSet);

									// do this at the end of block
									i = startIndexSet.getFirstRange().to();
								}
							}
							// An unmapped character neither joins nor breaks the paragraph. It is
							// left for the leftover transition loops.
							if(endIndices == null || endIndices.rangeCount() == 0) {
								sameParagraph = true;
							}
							else if(endIndices.rangeCount() > 1) {
								sameParagraph = false;
								newParagraph = true;
								stepBackOne = false;
							}
							else {
								IndexRange range = endIndices.getFirstRange();
								InspectionObject renderedObject = aggregateObjects(renderedObjects, range);
								// aggregateObjects on a range returns null only for a single index
								// outside renderedObjects. A multi-index range always gives a
								// MultipleInspectionObjects.
								if(renderedObject == null) {
									sameParagraph = false;
									validParagraph = false;
									newParagraph = true;
									stepBackOne = false;
								}
								else {
									/**
									 * This is the case when there's a reasonable amount of text. To
									 * separate actual alignments from random ones, we need to check
									 * for a paragraph structure in both views.
									 */
									sameParagraph = renderedParagraph.continuesParagraph(renderedObject, getRenderedParagraphJump());
									if(sameParagraph) {
										codeParagraph.add(codeObject);
										renderedParagraph.add(renderedObject);
										// Mark the characters as processed
										setStartIndexSetProcessed(startIndexSet);
										setEndIndexSetProcessed(endIndices);
									}
									else {
										newParagraph = true;
										stepBackOne = true;
									}
								}
							}
						}
					}
					else {
						sameParagraph = false;
					}

					/**
					 * End of paragraph condition.
					 */
					boolean lastCharacter = false;
					// A paragraph still open at the last character is closed here so that it gets
					// saved. stepBackOne is false, so the loop ends instead of re-reading.
					if(sameParagraph && i==codeText.length()-1) {
						sameParagraph = false;
						newParagraph = true;
						lastCharacter = true;
						stepBackOne = false;
					}
					if(!sameParagraph) {
						int paragraphEndIndex;
						if(lastCharacter) {
							paragraphEndIndex = i;
						}
						else {
							// The current character did not join, so the paragraph ends one index
							// earlier. At the last character it did join, so it ends at i. A break
							// on the paragraph's first character gives end < start, and nothing is
							// saved.
							paragraphEndIndex = i-1;
						}
						if(paragraphEndIndex >= paragraphStartIndex) {

							/**
							 * Checking other index sets.
							 */
							IndexSet paragraphRange = IndexSet.create(paragraphStartIndex, paragraphEndIndex);
							// The first finish closes the open line and computes the bounds that
							// the check below compares against. The second finish, after
							// addNoline, widens the bounds to include those objects. The first
							// call leaves currentLineBounds null, so the second adds no extra
							// line.
							codeParagraph.finish();
							renderedParagraph.finish();

							/**
							 * For all remaining unbound->unbound relationships found within the paragraph range,
							 * aggregate the actual rendered objects and check whether they fit within the column defined by
							 * the current paragraph.
							 */
							for(int k=0;k<processedStartIndexSets.length;k++) {
								IndexSet startSet = startIndexSets.get(k);
								// Only unprocessed sets lying entirely inside this paragraph's
								// code range are considered. Each must map one contiguous code
								// range to one contiguous rendered range. Its rendered box is
								// accepted only if it lies within the rendered paragraph's bounds.
								if(processedStartIndexSets[k]==false && paragraphRange.contains(startSet)) {
									IndexSet endSet = indexMap.getEndIndices(startSet);
									if( startSet.rangeCount()>1 || endSet==null || endSet.rangeCount()!=1) continue;

									IndexRange startRange = startSet.getFirstRange();
									IndexRange endRange = endSet.getFirstRange();

									InspectionObject codeObject = aggregateObjects(codeObjects, startRange);
									InspectionObject renderedObject = aggregateObjects(renderedObjects, endRange);
									if(renderedObject != null && renderedParagraph.bounds.contains(renderedObject.getBounds())) {
										// aggregate the whole range in a single box !
										codeParagraph.addNoline(codeObject);
										renderedParagraph.addNoline(renderedObject);
										setStartIndexSetProcessed(startSet);
										setEndIndexSetProcessed(endSet);
									}
								}
							}
							codeParagraph.finish();
							renderedParagraph.finish();
							/**
							 * If this paragraph is valid, then add it
							 */
							if(codeParagraph.objects.size() > 0 && codeParagraph.bounds != null && renderedParagraph.bounds != null) {
								paragraphs0.add(codeParagraph);
								paragraphs1.add(renderedParagraph);
							}
						}

						newParagraph = true;
						if(stepBackOne) {
							// Re-reading the character that broke the paragraph makes it the first
							// object of the next one. This cannot loop forever: a fresh
							// renderedParagraph has no current line, so continuesParagraph returns
							// true for it. Every break sets stepBackOne, and it is true only when
							// continuesParagraph rejected the object.
							i--;
						}
					}
				}
			}
		};

		/**
         * This is the core of the transition algorithm.
         */
        scenegraphCreationTask = new Task("Creating scenegraph", "animator") {
            public void run() {
                if(codeview == null || renderedview == null) return;
                AnimatedRoot root = new AnimatedRoot();
                if(lastAnimation != null) {
                	lastAnimation.copyOptionsTo(root);
                }
                root.setRoot0(new Root(getBackgroundColor(codeview)));
                root.setRoot1(new Root(getBackgroundColor(renderedview)));

				/**
				 * Creating paragraphs.
				 */
				for(int i=0,n = paragraphs0.size();i<n;i++) {
					InspectionParagraph cp = paragraphs0.get(i);
					InspectionParagraph rp = paragraphs1.get(i);
					AnimatedParagraph aparagraph = createAnimatedParagraph(cp,rp);
					if(aparagraph != null) {
						root.add(aparagraph);
					}
				}
				if(isCanceled()) return;
				ArrayList<InspectionTransition> transitions = new ArrayList<InspectionTransition>();

				/**
				 * Creating transitions in the leftover intervals from the index map.
				 *
				 * Since paragraph processing can leave some characters behind which may be
				 * relocated outside their paragraph alignment and therefore remain unprocessed
				 * we can only assume some minimal degree of correctness of the index map used
				 * for generating the rest of the animation.
				 */
				for(int s=0;s<processedStartIndexSets.length;s++) {
					if(processedStartIndexSets[s]==false) {
						IndexSet setStart = startIndexSets.get(s);
						IndexSet setEnd = indexMap.getEndIndices(setStart);

						ArrayList<InspectionTransition> newTransitions = createTransitions(setStart, setEnd);
						transitions.addAll(newTransitions);
						setStartIndexSetProcessed(setStart);
						setEndIndexSetProcessed(setEnd);
					}
				}
				for(int e = 0;e<processedEndIndexSets.length;e++) {
					if(processedEndIndexSets[e]==false) {
						IndexSet setEnd = endIndexSets.get(e);
						IndexSet setStart = indexMap.getStartIndices(setEnd);
						ArrayList<InspectionTransition> newTransitions = createTransitions(setStart, setEnd);
						transitions.addAll(newTransitions);
						setStartIndexSetProcessed(setStart);
						setEndIndexSetProcessed(setEnd);
					}
				}
				for(int c=0;c<processedCodeCharacters.length;c++) {
					if(processedCodeCharacters[c]==false) {
						IndexSet startSet = IndexSet.create(c);
						// A null end set yields code-only transitions, meaning characters that
						// disappear. The next loop mirrors this for rendered-only characters that
						// appear. Marking a null set is a no-op.
						IndexSet endSet = indexMap.getEndIndices(c);
						ArrayList<InspectionTransition> newTransitions = createTransitions(startSet, endSet);
						transitions.addAll(newTransitions);
						setStartIndexSetProcessed(startSet);
						setEndIndexSetProcessed(endSet);
				    }
				}
				for(int r=0;r<processedRenderedCharacters.length;r++) {
					if(processedRenderedCharacters[r]==false) {
						IndexSet endSet = IndexSet.create(r);
						IndexSet startSet = indexMap.getStartIndices(r);
						ArrayList<InspectionTransition> newTransitions = createTransitions(startSet, endSet);
						transitions.addAll(newTransitions);
						setStartIndexSetProcessed(startSet);
						setEndIndexSetProcessed(endSet);
				    }
				}
				if(isCanceled()) return;

				/**
				 * Creating the leaves.
				 */
                for(InspectionTransition tt : transitions) {
                	AnimatedLeaf aleaf = createAnimatedLeaf(tt.from, tt.to);
                	if(aleaf != null) {
                		root.add(aleaf);
                	}
                }
                if(isCanceled()) return;
                setAnimation(root);
            }
        };
    }

	protected AnimatedParagraph createAnimatedParagraph(InspectionParagraph cp, InspectionParagraph rp) {
		AnimatedParagraph aparagraph = new AnimatedParagraph();
		Paragraph paragraph0 = createParagraph(cp);
		Paragraph paragraph1 = createParagraph(rp);
		if(paragraph0 == null || paragraph1 == null) return null;
		aparagraph.setParagraph0(paragraph0);
		aparagraph.setParagraph1(paragraph1);

		for(int p=0,np=cp.objects.size();p<np;p++) {
			// Objects at the same index in cp and rp were added as a pair, so the indices line up.
			// Line numbers are -1 for objects added through addNoline.
			AnimatedLeaf aleaf = createAnimatedLeaf(cp.objects.get(p),rp.objects.get(p));
			if(aleaf instanceof AnimatedGlyph) {
				AnimatedGlyph aglyph = (AnimatedGlyph)aleaf;
				// Code glyphs showing "~" are left out of paragraph animations.
				if(aglyph.getGlyph0().getCharacter().equals("~")) continue;
			}
			if(aleaf != null) {
				aleaf.line0 = cp.objectLines.get(p);
				aleaf.line1 = rp.objectLines.get(p);
				aparagraph.add(aleaf);
			}
		}
		if(aparagraph.children().size()==0) {
			return null;
		}
		return aparagraph;
	}

	/**
	 * Builds the paragraph layout (bounds, line positions and line height) from the
	 * given inspection paragraph. Returns null if it has no line.
	 *
	 * @param cp
	 */
	protected Paragraph createParagraph(InspectionParagraph cp) {
		Paragraph p = new Paragraph();
		p.setBounds(cp.bounds);
		int nline = cp.lineBounds.size();
		if(nline == 0) {
			return null;
		}
		for(int l=0;l<nline;l++) {
			Rectangle2D r = cp.lineBounds.get(l);
			// Line positions are stored relative to the paragraph's top, using each line's
			// vertical center.
			p.setLineY(l, r.getCenterY() - cp.bounds.getY());
		}
		double lineHeight;
		if(nline==1) {
			lineHeight = cp.lineBounds.get(0).getHeight();
		}
		else {
			// Average spacing between line centers. With centers at 10, 30 and 50, it is (50-10)/2
			// = 20. A single line falls back to its own height.
			lineHeight = (cp.lineBounds.get(cp.lineBounds.size()-1).getCenterY() - cp.lineBounds.get(0).getCenterY()) / (nline-1);
		}
		p.setDefaultLineHeight(lineHeight);
		return p;
	}

	/**
	 * Creates all possible transitions between the characters included
	 * in fromSet and the characters included in toSet.
	 *
	 * @param fromSet
	 * @param toSet
	 * @return
	 */
	protected ArrayList<InspectionTransition> createTransitions(IndexSet fromSet, IndexSet toSet) {
        // Builds the cross product of ranges. For example, 2 code ranges and 3 rendered ranges
        // give 6 transitions, and each code object appears in three of them. Ranges whose object
        // is null are skipped.
        ArrayList<InspectionTransition> transitions = new ArrayList<InspectionTransition>();
        if(toSet == null) {
        	for(IndexRange fromRange : fromSet) {
        	    InspectionObject fromObj = aggregateObjects(codeObjects, fromRange);
        	    if(fromObj != null) {
        		    transitions.add(new InspectionTransition(fromObj, null));
        	    }
        	}
        	return transitions;
        }
        if(fromSet == null) {
        	for(IndexRange toRange : toSet) {
        		InspectionObject toObj = aggregateObjects(renderedObjects, toRange);
        		if(toObj != null) {
        			transitions.add(new InspectionTransition(null, toObj));
        		}
        	}
        	return transitions;
        }
		for(IndexRange fromRange : fromSet) {
        	InspectionObject fromObj = aggregateObjects(codeObjects, fromRange);
        	if(fromObj != null) {
        		for(IndexRange toRange : toSet) {
        			InspectionObject toObj = aggregateObjects(renderedObjects, toRange);
        			if(toObj != null) {
        				transitions.add(new InspectionTransition(fromObj, toObj));
        			}
        		}
        	}
        }
		return transitions;
	}

    /**
     * Aggregates a list of object together. Returns a simple object if there is only one.
     * @param objectList
     * @param range
     * @return
     */
    private static InspectionObject aggregateObjects(ArrayList<InspectionObject> objectList, IndexRange range) {
        // A single index returns the object itself, which may be null when out of range. Longer
        // ranges always return a wrapper, and out-of-range indices become null entries inside it.
        if(range.from() == range.to()) {
            return get(objectList, range.from());
        }
        ArrayList<InspectionObject> list = new ArrayList<InspectionObject>();
        for(int i=range.from();i<=range.to();i++) {
            list.add(get(objectList, i));
        }
        return new MultipleInspectionObjects(list);
    }

    /**
     * Aggregates the objects of all indices in the given set together.
     * @param objectList
     * @param set
     * @return
     */
    private static InspectionObject aggregateObjects(ArrayList<InspectionObject> objectList, IndexSet set) {
    	// Unlike the range version, this always wraps, even for a single index.
    	ArrayList<InspectionObject> list = new ArrayList<InspectionObject>();
    	for(int i : set.getIndexArray(true)) {
    		list.add(get(objectList, i));
    	}
    	return new MultipleInspectionObjects(list);
    }

    Task paragraphBuildingTask;
    Task scenegraphCreationTask;

    /**
     * Creates an animated leaf representing a combination between the given code and rendered objects
     * @param codeObject
     * @param renderedObject
     * @return
     */
    protected static AnimatedLeaf createAnimatedLeaf(InspectionObject codeObject, InspectionObject renderedObject) {
        if(isVisuallyEmpty(codeObject) && isVisuallyEmpty(renderedObject)) {
            return null;
        }
        if(codeObject instanceof Glyph && renderedObject instanceof Glyph) {
            return new AnimatedGlyph((Glyph) codeObject, (Glyph) renderedObject);
        }
        if(codeObject instanceof Glyph && renderedObject == null) {
            return new AnimatedGlyph((Glyph) codeObject, null);
        }
        if(codeObject == null && renderedObject instanceof Glyph) {
            return new AnimatedGlyph(null, (Glyph) renderedObject);
        }
        // Reached when either side is not a glyph, for example a MultipleInspectionObjects. Both
        // sides are then converted to basic leaves.
        BasicLeaf basicLeaf1 = createBasicLeaf(codeObject);
        BasicLeaf basicLeaf2 = createBasicLeaf(renderedObject);
        if(basicLeaf1 == null && basicLeaf2 == null) {
        	return null;
        }
        return new BasicAnimatedLeaf(basicLeaf1, basicLeaf2);
    }

    /**
     * Returns true if the given inspection object has no visual representation.
     *
     * @param object
     * @return
     */
    private static boolean isVisuallyEmpty(InspectionObject object) {
        if (object == null) return true;

        if(object instanceof Glyph) {
            return ((Glyph)object).getCharacter().trim().length()==0 || ((Glyph)object).getLogicalBoundsInRoot().isEmpty();
        } else if(object instanceof MultipleInspectionObjects) {
            MultipleInspectionObjects mult = (MultipleInspectionObjects)object;
            InspectionObject[] inspectionObjects = mult.getObjects();
            boolean empty = true;
            // A multiple object is empty only if every child is empty. A wrapper with no children
            // counts as empty.
            for(InspectionObject o : inspectionObjects) {
                if(!isVisuallyEmpty(o)) {
                    empty = false;
                    break;
                }
            }
            return empty;
        } else if(object instanceof BasicGlyph) {
            BasicGlyph glyph = (BasicGlyph)object;
            return glyph.getBounds().isEmpty();
        }
        // Types other than those above are treated as visible.
        return false;
    }

    /**
     * Creates a basic leaf for the given object. Multiple objects are turned into a group
     * of their non-null basic leaves.
     *
     * @param d
     * @return
     */
    protected static BasicLeaf createBasicLeaf(Object d) {
        if(d == null) return null;

        if(d instanceof BasicLeaf) {
            return (BasicLeaf)d;
        }
        if(d instanceof Glyph) {
            return new BasicGlyph((Glyph)d);
        }
        if(d instanceof MultipleInspectionObjects) {
        	ArrayList<BasicLeaf> list = new ArrayList<BasicLeaf>();
        	for(InspectionObject child : ((MultipleInspectionObjects) d).getObjects()) {
        		BasicLeaf leaf = createBasicLeaf(child);
        		if(leaf != null) {
        			list.add(leaf);
        		}
        	}
    		// A group whose children all convert to null yields null rather than an empty group.
    		if(list.size()>0) {
    		    return new BasicLeafGroup(list);
    		}
        }
        return null;
    }

    static class InspectionTransition {
        InspectionObject from, to;
        InspectionTransition(InspectionObject from, InspectionObject to) {
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Returns the object at index i, or null if the index is out of range.
     *
     * @param objects
     * @param i
     * @return
     */
    private static InspectionObject get(ArrayList<InspectionObject> objects, int i) {
        if(i >= 0 && i < objects.size()) {
            return objects.get(i);
        }
        return null;
    }

    static Rectangle2D addRect(Rectangle2D rect, Rectangle2D r) {
        if(rect == null) {
            rect = new Rectangle2D.Double();
            // The first rectangle is copied because Rectangle2D.add mutates its receiver. Without
            // the copy, the object's own bounds would grow.
            rect.setRect(r);
        }
        else {
            rect.add(r);
        }
        return rect;
    }

    /**
     * A mixed class containing all paragraph building information. Additional paragraph-aware
     * algorithms would need to extend this class.
     */
    static class InspectionParagraph {

        Rectangle2D bounds;
        ArrayList<Rectangle2D> lineBounds = new ArrayList<Rectangle2D>();

        ArrayList<InspectionObject> objects = new ArrayList<InspectionObject>();
        ArrayList<Integer> objectLines = new ArrayList<Integer>();

        Rectangle2D previousBounds = null, currentLineBounds = null;
        int lineNumber = -1;

        public void add(InspectionObject object) {
            Rectangle2D r = object == null ? null : object.getBounds();
            // A null object, sent by finish, closes the current line without being stored.
            // lineNumber starts at -1, so the first line is 0.
            boolean addition = object == null || startsNewLine(object);
            if(addition) {
                if(currentLineBounds != null) {
                    lineBounds.add(currentLineBounds);
                }
                // Create new rectangle bounds
                lineNumber++;
                previousBounds = r;
                if(r != null) {
                    currentLineBounds = new Rectangle2D.Double();
                    currentLineBounds.setRect(r);
                }
                else {
                    currentLineBounds = null;
                }
            }
            else {
                previousBounds = r;
                currentLineBounds.add(r);
            }
            if(object != null) {
                objects.add(object);
                objectLines.add(lineNumber);
            }
        }

        /**
         * This is to add characters which move around the paragraph. These characters will
         * be assigned to no specific line, nor they will be aligned vertically.
         * @param object
         */
        public void addNoline(InspectionObject object) {
        	if(object != null) {
        		objects.add(object);
        		objectLines.add(-1);
        	}
        }

        public void finish() {
            add(null);
            bounds = null;
            for(InspectionObject o : objects) {
                bounds = addRect(bounds, o.getBounds());
            }
            // With no objects, bounds becomes an empty rectangle rather than null.
            if(bounds == null) {
                bounds = new Rectangle();
            }
        }

        /**
         * Checks whether the object starts a new line within this paragraph.
         * Use the minimal criterion that only one line is allowed at a given y point.
         * Thus, new lines can only be inserted at y points greater than a given line's height.
         *
         * @param object
         * @return
         */
        protected boolean startsNewLine(InspectionObject object) {
            if(currentLineBounds == null || previousBounds == null) {
                return true;
            }
            Rectangle2D r = object.getBounds();
            // A new line begins only when the object moves left of the previous one and below the
            // current line's top, as at a line wrap.
            return r.getX() < previousBounds.getX() && r.getY() > currentLineBounds.getY();
        }

        /**
         * Checks whether the object fits the current paragraph
         * @param object
         * @param lineSeparation The number of lines allowed between two
         *  successive no-U-turn lines in this paragraph.
         * @return
         */
        public boolean continuesParagraph(InspectionObject object, double lineSeparation) {
            Rectangle2D r = object.getBounds();
            // An empty or just-finished paragraph accepts any object. This is what lets a re-read
            // character always start the next paragraph.
            if(currentLineBounds == null || previousBounds == null) {
                return true;
            }
            // allow a new rectangle to be added at a lower position than the first line
            if(r.getX() < previousBounds.getX() && r.getY() > currentLineBounds.getY()
                    && r.getY() <= currentLineBounds.getY()+currentLineBounds.getHeight()*lineSeparation) {
                return true;
            }
            else if(r.getX() >= previousBounds.getX() && r.getY()+r.getHeight() >= currentLineBounds.getY()
                    && r.getY() <= currentLineBounds.getY()+currentLineBounds.getHeight()) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    public void setCodeTranslation(Point2D codeTranslation) {
        this.codeTranslation = codeTranslation;
    }

    public void setRenderedTranslation(Point2D renderedTranslation) {
        this.renderedTranslation = renderedTranslation;
    }

    public Task getParagraphBuildingTask() {
        return paragraphBuildingTask;
    }
}
