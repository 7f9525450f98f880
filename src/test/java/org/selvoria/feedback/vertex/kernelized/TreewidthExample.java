package org.selvoria.feedback.vertex.kernelized;

import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DefaultUndirectedGraph;

/**
 * Prints eta of a small directed graph and the fill-in width of a small undirected graph.
 */
public class TreewidthExample {
    public static void main(String[] args) throws Exception {
        TreewidthComputer<String, DefaultEdge> computer = new TreewidthComputer<>(2);
        try {
            // A directed 4-cycle a -> b -> c -> d -> a with the chords a -> c and b -> d.
            Graph<String, DefaultEdge> directed = new DefaultDirectedGraph<>(DefaultEdge.class);
            // Dropping directions gives K4, so eta is 3 with no modulator and 2 once a is removed,
            // leaving the triangle b, c, d.
            for (String[] arc : new String[][] {{"a", "b"}, {"b", "c"}, {"c", "d"}, {"d", "a"}, {"a", "c"}, {"b", "d"}}) {
                Graphs.addEdgeWithVertices(directed, arc[0], arc[1]);
            }
            System.out.println("eta, empty modulator: " + computer.computeEta(directed, Set.of()));
            System.out.println("eta, modulator {a}: " + computer.computeEta(directed, Set.of("a")));

            // An undirected 5-cycle.
            Graph<String, DefaultEdge> undirected = new DefaultUndirectedGraph<>(DefaultEdge.class);
            String[] ring = {"p", "q", "r", "s", "t"};
            for (int i = 0; i < ring.length; i++) {
                // The modulo index joins t back to p, closing the cycle; its fill-in width is 2.
                Graphs.addEdgeWithVertices(undirected, ring[i], ring[(i + 1) % ring.length]);
            }
            System.out.println("fill-in width: " + computer.fillInHeuristicTreewidth(undirected));
            System.out.println("fill-in width, async: " + computer.fillInHeuristicTreewidthAsync(undirected).get());
        } finally {
            // Runs even when a computation throws, so the pool is always shut down.
            computer.shutdown();
        }
    }
}
