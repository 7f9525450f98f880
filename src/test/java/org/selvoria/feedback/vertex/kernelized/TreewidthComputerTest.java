package org.selvoria.feedback.vertex.kernelized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.jgrapht.Graph;
import org.jgrapht.generate.CompleteGraphGenerator;
import org.jgrapht.generate.GraphGenerator;
import org.jgrapht.generate.LinearGraphGenerator;
import org.jgrapht.generate.RingGraphGenerator;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DefaultUndirectedGraph;
import org.jgrapht.util.SupplierUtil;
import org.junit.Test;

public class TreewidthComputerTest {
    private final TreewidthComputer<Integer, DefaultEdge> computer = new TreewidthComputer<>();

    private static Graph<Integer, DefaultEdge> directed(GraphGenerator<Integer, DefaultEdge, Integer> generator) {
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
    public void computeEtaBoundsCyclicDirectedGraphs() {
        Graph<Integer, DefaultEdge> complete = directed(new CompleteGraphGenerator<>(5));
        assertEquals(4, computer.computeEta(complete, Set.of()));
        assertEquals(3, computer.computeEta(complete, Set.of(0)));
        assertEquals(2, computer.computeEta(directed(new RingGraphGenerator<>(4)), Set.of()));
        // Every heuristic gives 1 for a directed 2-cycle, so the vertex count less one is returned.
        assertEquals(1, computer.computeEta(directed(new CompleteGraphGenerator<>(2)), Set.of()));
    }

    @Test
    public void computeEtaHandlesTrivialAndAcyclicGraphs() {
        assertEquals(0, computer.computeEta(new DefaultDirectedGraph<>(DefaultEdge.class), Set.of()));
        assertEquals(0, computer.computeEta(directed(new CompleteGraphGenerator<>(2)), Set.of(0)));
        assertEquals(1, computer.computeEta(directed(new LinearGraphGenerator<>(3)), Set.of()));
    }

    @Test
    public void computeEtaRefusesUndirectedGraph() {
        Graph<Integer, DefaultEdge> ring = undirected(new RingGraphGenerator<>(3));
        assertThrows(IllegalArgumentException.class, () -> computer.computeEta(ring, Set.of()));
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
        assertEquals(expected, (int) computer.fillInHeuristicTreewidthAsync(graph).get());
    }

    @Test
    public void ownPoolComputesEtaUntilShutdown() {
        TreewidthComputer<Integer, DefaultEdge> pooled = new TreewidthComputer<>(2);
        Graph<Integer, DefaultEdge> complete = directed(new CompleteGraphGenerator<>(5));
        assertEquals(4, pooled.computeEta(complete, Set.of()));
        pooled.shutdown();
        assertThrows(RejectedExecutionException.class, () -> pooled.computeEta(complete, Set.of()));
    }
}
