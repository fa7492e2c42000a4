/*
 * Walks trees in two ways: a Spliterator that expands nodes lazily through a child-generating
 * function, and recursive pre-order walks over JavaFX TreeItem hierarchies. filterToList collects
 * through visit, which tests each non-null value before descending into the children, while
 * findFirst stops at the first match.
 */
package uk.wellarix.mediamagic.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.scene.control.TreeItem;

public class TreeUtils {

    public static class TreeSpliterator<T> implements Spliterator<T> {

        public enum Traversal {
            DEPTH_FIRST, BREATH_FIRST
        };

        /**
         * Pending nodes: breadth-first polls the front like a queue, depth-first polls the back
         * like a stack, and children are always appended at the back.
         */
        private final Deque<T> nodes = new ArrayDeque<>();
        private final Function<T, List<T>> generateChildren;
        private final Traversal traversal;

        public TreeSpliterator(Traversal traversal, T root, Function<T, List<T>> generateChildren) {
            nodes.add(root);
            this.traversal = traversal;
            this.generateChildren = generateChildren;
        }
        
        private TreeSpliterator(Traversal traversal, List<T> root, Function<T, List<T>> generateChildren) {
            nodes.addAll(root);
            this.traversal = traversal;
            this.generateChildren = generateChildren;
        }        

        @Override
        public int characteristics() {
            return 0;
        }

        @Override
        public long estimateSize() {
            // Long.MAX_VALUE and zero characteristics mark the size as unknown.
            return Long.MAX_VALUE;
        }

        @Override
        public boolean tryAdvance(Consumer<? super T> action) {
            if (nodes.isEmpty()) {
                return false;
            }
            T current;
            if (traversal == Traversal.BREATH_FIRST) {
                current = nodes.pollFirst();
            } else {
                current = nodes.pollLast();
            }
            // Children are queued before the action runs, and generateChildren must return a
            // non-null list of non-null nodes because ArrayDeque rejects nulls. With root A having
            // children B and C, breadth-first yields A, B, C and depth-first yields A, C, B.
            nodes.addAll(generateChildren.apply(current));
            action.accept(current);
            return true;
        }
        
        @Override
        public Spliterator<T> trySplit() {
            // Nodes are moved from the front of the deque into a new spliterator with the same
            // traversal and child function; with fewer than two pending nodes nothing is split.
            if (nodes.size() < 2) return null;
            List<T> sub = new ArrayList<>();
            for (int i = 0; i < nodes.size() / 2; ++i) {
                sub.add(nodes.pollFirst());
            }
            
            return new TreeSpliterator<>(traversal, sub, generateChildren);
        }        
    }

    public static <T, R> List<R> filterToList(TreeItem<T> root, Predicate<T> pred, Function<T, R> extractor) {
        List<R> list = new ArrayList<>();
        visit(root, pred, t -> list.add(extractor.apply(t)));
        return list;
    }

    public static <T> List<T> filterToList(TreeItem<T> root, Predicate<T> pred) {
        List<T> list = new ArrayList<>();
        visit(root, pred, list::add);
        return list;
    }

    public static <T> T findFirst(TreeItem<T> root, Predicate<T> pred) {
        T value = root.getValue();
        // A null value is skipped without testing; a null return means no match in this subtree.
        if (null != value && pred.test(value)) return value;

        for (TreeItem<T> r : root.getChildren()) {
            T v = findFirst(r, pred);
            if (null != v) return v;
        }
        return null;
    }
    
    public static <T> void visit(TreeItem<T> root, Predicate<T> predicate, Consumer<T> process) {
        T value = root.getValue();
        // Values are tested in pre-order, a node before its children and children in list order,
        // with recursion as deep as the tree.
        if (null != value && predicate.test(value)) process.accept(value);

        for (TreeItem<T> r : root.getChildren()) {
            visit(r, predicate, process);
        }
    }
    
    public static <T> void visitNodes(TreeItem<T> root, Predicate<TreeItem<T>> predicate, Consumer<TreeItem<T>> process) {
        // Unlike visit, the predicate sees every TreeItem, and children are walked whether or not
        // their parent matched.
        if (predicate.test(root)) process.accept(root);
        
        for (TreeItem<T> r : root.getChildren()) {
            visitNodes(r, predicate, process);
        }        
    }
}
