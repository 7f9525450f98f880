/*
 * Checks TreewidthComputer against graphs built by JGraphT generators: computeEta on directed
 * graphs with and without a removed vertex set, the fill-in heuristic both directly and through
 * its future, and a computer with its own pool of two that rejects work after shutdown. The
 * helpers fill fresh graphs whose vertices come from an integer supplier starting at 0, so tests
 * can name vertices by number.
 */
package org.selvoria.feedback.vertex.kernelized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.jgrapht.Graph;
import org.jgrapht.Graphs;
import org.jgrapht.generate.CompleteGraphGenerator;
import org.jgrapht.generate.EmptyGraphGenerator;
import org.jgrapht.generate.GraphGenerator;
import org.jgrapht.generate.GridGraphGenerator;
import org.jgrapht.generate.LinearGraphGenerator;
import org.jgrapht.generate.RingGraphGenerator;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DefaultUndirectedGraph;
import org.jgrapht.util.SupplierUtil;
import org.junit.Test;

public class TreewidthComputerTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own computer
     * made with the no-argument constructor.
     */
    private final TreewidthComputer<Integer, DefaultEdge> computer = new TreewidthComputer<>();

    private static Graph<Integer, DefaultEdge> directed(GraphGenerator<Integer, DefaultEdge, Integer> generator) {
        // The false argument makes the graph unweighted; the suppliers let the generator create
        // vertices 0, 1, 2 and so on itself.
        Graph<Integer, DefaultEdge> graph = new DefaultDirectedGraph<>(
                SupplierUtil.createIntegerSupplier(), SupplierUtil.DEFAULT_EDGE_SUPPLIER, false);
        generator.generateGraph(graph);
        return graph;
    }

    private static Graph<Integer, DefaultEdge> undirected(GraphGenerator<Integer, DefaultEdge, Integer> generator) {
        Graph<Integer, DefaultEdge> graph = new DefaultUndirectedGraph<>(
                SupplierUtil.createIntegerSupplier(), SupplierUtil.DEFAULT_EDGE_SUPPLIER, false);
        generator.generateGraph(graph);
        return graph;
    }

    @Test
    public void computeEtaBoundsRemaindersWithCycles() {
        Graph<Integer, DefaultEdge> complete = directed(new CompleteGraphGenerator<>(5));
        assertEquals(4, computer.computeEta(complete, Set.of()));
        // Removing vertex 0 from K5 leaves K4, so the expected value drops from 4 to 3.
        assertEquals(3, computer.computeEta(complete, Set.of(0)));
        // A 4-cycle has treewidth 2 once directions are dropped.
        assertEquals(2, computer.computeEta(directed(new RingGraphGenerator<>(4)), Set.of()));
        // An acyclic orientation of K4 still leaves K4 once the directions are dropped.
        Graph<Integer, DefaultEdge> acyclic = new DefaultDirectedGraph<>(DefaultEdge.class);
        for (int[] arc : new int[][] {{0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}}) {
            Graphs.addEdgeWithVertices(acyclic, arc[0], arc[1]);
        }
        assertEquals(3, computer.computeEta(acyclic, Set.of()));
        // A triangle's clique bound of 2 must not undercut the width 3 of a 3x3 grid beside it.
        Graph<Integer, DefaultEdge> gridAndTriangle = directed(new GridGraphGenerator<>(3, 3));
        // Generating into the same graph draws vertices 9, 10 and 11 from the supplier, so the
        // triangle is a separate component.
        new RingGraphGenerator<Integer, DefaultEdge>(3).generateGraph(gridAndTriangle);
        assertEquals(3, computer.computeEta(gridAndTriangle, Set.of()));
    }

    @Test
    public void computeEtaHandlesTrivialGraphsAndForests() {
        assertEquals(0, computer.computeEta(new DefaultDirectedGraph<>(DefaultEdge.class), Set.of()));
        // Removing vertex 0 from a single edge leaves one isolated vertex, so the width is 0.
        assertEquals(0, computer.computeEta(directed(new CompleteGraphGenerator<>(2)), Set.of(0)));
        assertEquals(0, computer.computeEta(directed(new EmptyGraphGenerator<>(3)), Set.of()));
        assertEquals(1, computer.computeEta(directed(new LinearGraphGenerator<>(3)), Set.of()));
        assertEquals(1, computer.computeEta(directed(new CompleteGraphGenerator<>(2)), Set.of()));
        // Removing vertex 0 from the 4-cycle leaves the path 1-2-3, whose width is 1.
        assertEquals(1, computer.computeEta(directed(new RingGraphGenerator<>(4)), Set.of(0)));
    }

    @Test
    public void fillInHeuristicGivesSameWidthNowAndAsync() throws Exception {
        assertFillInWidth(3, undirected(new CompleteGraphGenerator<>(4)));
        assertFillInWidth(2, undirected(new RingGraphGenerator<>(5)));
        assertFillInWidth(1, undirected(new LinearGraphGenerator<>(4)));
        assertFillInWidth(0, new DefaultUndirectedGraph<>(DefaultEdge.class));
    }

    private void assertFillInWidth(int expected, Graph<Integer, DefaultEdge> graph) throws Exception {
        assertEquals(expected, computer.fillInHeuristicTreewidth(graph));
        // The cast unboxes the future's Integer so the call resolves to the numeric overload
        // instead of comparing an int with an object.
        assertEquals(expected, (int) computer.fillInHeuristicTreewidthAsync(graph).get());
    }

    @Test
    public void ownPoolComputesEtaUntilShutdown() {
        TreewidthComputer<Integer, DefaultEdge> pooled = new TreewidthComputer<>(2);
        Graph<Integer, DefaultEdge> complete = directed(new CompleteGraphGenerator<>(5));
        assertEquals(4, pooled.computeEta(complete, Set.of()));
        pooled.shutdown();
        // After shutdown the computer's own pool refuses new tasks, so the same call that returned
        // 4 now throws.
        assertThrows(RejectedExecutionException.class, () -> pooled.computeEta(complete, Set.of()));
    }
}
