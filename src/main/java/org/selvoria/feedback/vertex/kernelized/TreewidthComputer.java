package org.selvoria.feedback.vertex.kernelized;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jgrapht.Graph;
import org.jgrapht.GraphTests;
import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DefaultUndirectedGraph;

public class TreewidthComputer<V, E> {
    private final ExecutorService executorService;

    public TreewidthComputer() {
        this.executorService = ForkJoinPool.commonPool();
    }

    public TreewidthComputer(int parallelismLevel) {
        // parallelismLevel must be positive, or newWorkStealingPool throws
        // IllegalArgumentException.
        this.executorService = Executors.newWorkStealingPool(parallelismLevel);
    }

    public int computeEta(Graph<V, E> graph, Set<V> modulator) {
        // Convert to undirected graph without modulator vertices
        Graph<V, DefaultEdge> undirectedGraph = convertToUndirectedWithoutModulator(graph, modulator);

        // Handle edge cases
        if (undirectedGraph.vertexSet().isEmpty() || undirectedGraph.vertexSet().size() == 1) {
            return 0;
        }

        // A forest left once the modulator is gone has treewidth 1, or 0 without edges.
        if (!hasCycles(undirectedGraph)) {
            return undirectedGraph.edgeSet().isEmpty() ? 0 : 1;
        }

        // Execute multiple treewidth computation algorithms in parallel
        List<Callable<Integer>> algorithms = Arrays.asList(
                () -> minDegreeEliminationTreewidth(undirectedGraph),
                () -> fillInHeuristicTreewidth(undirectedGraph),
                () -> greedyTriangulationTreewidth(undirectedGraph));

        try {
            // invokeAll waits at most 30 seconds and cancels any algorithm still running then. The
            // three tasks can share undirectedGraph because each one only reads it and keeps its
            // own adjacency map.
            List<Future<Integer>> results = executorService.invokeAll(algorithms, 30, TimeUnit.SECONDS);

            // Return minimum of all computed upper bounds, with fallback. The clique bound is a lower
            // bound, so it is not among them.
            return results.parallelStream()
                    .map(this::getFutureValue)
                    .filter(Objects::nonNull)
                    .filter(eta -> eta > 1) // Ensure treewidth > 1 for graphs with cycles
                    .min(Integer::compareTo)
                    .orElse(undirectedGraph.vertexSet().size() - 1);

        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers can still see it, then answer with the cheap
            // max-degree bound instead of the parallel results.
            Thread.currentThread().interrupt();
            return computeFallbackTreewidth(undirectedGraph);
        }
    }

    private boolean hasCycles(Graph<V, DefaultEdge> graph) {
        return !GraphTests.isForest(graph);
    }

    private Graph<V, DefaultEdge> convertToUndirectedWithoutModulator(Graph<V, E> original, Set<V> modulator) {
        Graph<V, DefaultEdge> undirected = new DefaultUndirectedGraph<>(DefaultEdge.class);

        // Add vertices not in modulator
        original.vertexSet().stream().filter(v -> !modulator.contains(v)).forEach(undirected::addVertex);

        // Add edges in parallel
        original.edgeSet().parallelStream().forEach(edge -> {
            V source = original.getEdgeSource(edge);
            V target = original.getEdgeTarget(edge);

            // Add edge only if both vertices are in undirected graph
            if (undirected.containsVertex(source)
                    && undirected.containsVertex(target)
                    && !source.equals(target)) {

                // containsEdge reads the edges that other stream workers add, so it runs only
                // under the lock.
                synchronized (undirected) {
                    if (!undirected.containsEdge(source, target)) {
                        undirected.addEdge(source, target);
                    }
                }
            }
        });

        return undirected;
    }

    /**
     * Min-Degree Elimination Algorithm for Treewidth Computation
     *
     * This algorithm greedily eliminates vertices with minimum degree. The
     * result is the maximum degree encountered during the elimination process.
     */
    private int minDegreeEliminationTreewidth(Graph<V, DefaultEdge> graph) {
        // Create working copy using concurrent data structures
        Set<V> remainingVertices = new ConcurrentHashMap<>(
                        graph.vertexSet().stream().collect(Collectors.toMap(v -> v, v -> v)))
                .keySet();
        Map<V, Set<V>> adjacencyMap = new ConcurrentHashMap<>();

        // Initialize adjacency map in parallel
        graph.vertexSet().parallelStream().forEach(v -> {
            adjacencyMap.put(v, ConcurrentHashMap.newKeySet());
            adjacencyMap.get(v).addAll(Graphs.neighborSetOf(graph, v));
        });

        int maxBagSize = 0;

        while (!remainingVertices.isEmpty()) {
            // Find vertex with minimum degree in parallel
            V minDegreeVertex = remainingVertices.parallelStream()
                    .min(Comparator.comparingInt(v -> (int) adjacencyMap.get(v).stream()
                            .filter(remainingVertices::contains)
                            .count()))
                    .orElse(null);

            if (minDegreeVertex == null) break;

            // Compute bag size (degree among remaining vertices)
            Set<V> neighbors = adjacencyMap.get(minDegreeVertex).stream()
                    .filter(remainingVertices::contains)
                    .collect(Collectors.toSet());
            maxBagSize = Math.max(maxBagSize, neighbors.size());

            // Add fill-in edges between neighbors
            neighbors.parallelStream().forEach(u -> neighbors.parallelStream()
                    .filter(v -> !v.equals(u))
                    .forEach(v -> {
                        // Both directions are written so that later degree counts see the fill
                        // edge from either end.
                        adjacencyMap.get(u).add(v);
                        adjacencyMap.get(v).add(u);
                    }));

            // Remove vertex
            remainingVertices.remove(minDegreeVertex);
        }

        return maxBagSize;
    }

    /**
     * Fill-in Heuristic Algorithm for Treewidth Computation
     *
     * This algorithm eliminates, at each step, the vertex whose elimination
     * adds the fewest fill-in edges. Fill-in scores for all remaining vertices
     * are computed in parallel, and the adjacency map is kept in concurrent
     * data structures.
     */
    public int fillInHeuristicTreewidth(Graph<V, DefaultEdge> graph) {
        if (graph.vertexSet().isEmpty()) {
            return 0;
        }

        // Use concurrent data structures for thread safety
        ConcurrentHashMap<V, Set<V>> adjacencyMap = new ConcurrentHashMap<>();

        // Initialize adjacency map in parallel
        graph.vertexSet().parallelStream().forEach(vertex -> {
            Set<V> neighbors = ConcurrentHashMap.newKeySet();

            // Parallel neighbor collection
            graph.incomingEdgesOf(vertex).parallelStream()
                    .map(graph::getEdgeSource)
                    .filter(neighbor -> !neighbor.equals(vertex))
                    .forEach(neighbors::add);

            graph.outgoingEdgesOf(vertex).parallelStream()
                    .map(graph::getEdgeTarget)
                    .filter(neighbor -> !neighbor.equals(vertex))
                    .forEach(neighbors::add);

            adjacencyMap.put(vertex, neighbors);
        });

        AtomicInteger maxCliqueSize = new AtomicInteger(0);
        ConcurrentHashMap<V, Boolean> remainingVertices = new ConcurrentHashMap<>();

        // Initialize remaining vertices in parallel
        graph.vertexSet().parallelStream().forEach(vertex -> remainingVertices.put(vertex, true));

        // Create a custom thread pool for controlled parallelism
        ForkJoinPool customThreadPool = new ForkJoinPool(Runtime.getRuntime().availableProcessors());

        try {
            while (!remainingVertices.isEmpty()) {
                // Parallel computation of fill-in scores for all remaining vertices
                Optional<Map.Entry<V, Integer>> bestVertexEntry = customThreadPool
                        .submit(() -> remainingVertices.keySet().parallelStream()
                                .collect(Collectors.toConcurrentMap(
                                        // Key: Vertex
                                        vertex -> vertex,
                                        // Value: Fill-in score (computed in parallel)
                                        vertex -> calculateFillInParallel(vertex, adjacencyMap, remainingVertices)))
                                .entrySet()
                                .parallelStream()
                                .min(Map.Entry.comparingByValue()))
                        .get();

                if (!bestVertexEntry.isPresent()) {
                    // Fallback to an arbitrary remaining vertex if no score was found
                    V fallbackVertex = remainingVertices.keys().nextElement();
                    eliminateVertexParallel(fallbackVertex, adjacencyMap, remainingVertices, maxCliqueSize);
                    continue;
                }

                V bestVertex = bestVertexEntry.get().getKey();
                eliminateVertexParallel(bestVertex, adjacencyMap, remainingVertices, maxCliqueSize);
            }
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException("Parallel computation interrupted", e);
        } finally {
            customThreadPool.shutdown();
        }

        return maxCliqueSize.get();
    }

    /**
     * Asynchronous version using CompletableFuture
     */
    public CompletableFuture<Integer> fillInHeuristicTreewidthAsync(Graph<V, DefaultEdge> graph) {
        return CompletableFuture.supplyAsync(() -> {
            if (graph.vertexSet().isEmpty()) {
                return 0;
            }

            ConcurrentHashMap<V, Set<V>> adjacencyMap = new ConcurrentHashMap<>();
            ConcurrentHashMap<V, Boolean> remainingVertices = new ConcurrentHashMap<>();
            AtomicInteger maxCliqueSize = new AtomicInteger(0);

            // Parallel initialization with CompletableFuture
            List<CompletableFuture<Void>> initFutures = graph.vertexSet().stream()
                    .map(vertex -> CompletableFuture.runAsync(() -> {
                        Set<V> neighbors = ConcurrentHashMap.newKeySet();
                        graph.incomingEdgesOf(vertex).parallelStream()
                                .map(graph::getEdgeSource)
                                .filter(neighbor -> !neighbor.equals(vertex))
                                .forEach(neighbors::add);

                        graph.outgoingEdgesOf(vertex).parallelStream()
                                .map(graph::getEdgeTarget)
                                .filter(neighbor -> !neighbor.equals(vertex))
                                .forEach(neighbors::add);

                        adjacencyMap.put(vertex, neighbors);
                        remainingVertices.put(vertex, true);
                    }))
                    .collect(Collectors.toList());

            // Wait for initialization to complete
            CompletableFuture.allOf(initFutures.toArray(new CompletableFuture[0]))
                    .join();

            // Main elimination loop
            while (!remainingVertices.isEmpty()) {
                // Find best vertex using parallel computation
                CompletableFuture<V> bestVertexFuture =
                        CompletableFuture.supplyAsync(() -> remainingVertices.keySet().parallelStream()
                                .min(Comparator.comparingInt(
                                        vertex -> calculateFillInParallel(vertex, adjacencyMap, remainingVertices)))
                                .orElse(remainingVertices.keys().nextElement()));

                V bestVertex = bestVertexFuture.join();
                eliminateVertexParallel(bestVertex, adjacencyMap, remainingVertices, maxCliqueSize);
            }

            return maxCliqueSize.get();
        });
    }

    /**
     * Thread-safe vertex elimination with parallel neighborhood processing
     */
    private void eliminateVertexParallel(
            V vertex,
            ConcurrentHashMap<V, Set<V>> adjacencyMap,
            ConcurrentHashMap<V, Boolean> remainingVertices,
            AtomicInteger maxCliqueSize) {

        Set<V> neighborhood = getNeighborhoodParallel(vertex, adjacencyMap, remainingVertices);
        // This records the neighbourhood size, not neighbourhood + 1. The result is therefore in
        // width terms, like the other algorithms.
        maxCliqueSize.updateAndGet(current -> Math.max(current, neighborhood.size()));

        // Parallel fill-in edge addition
        fillInNeighborhoodParallel(neighborhood, adjacencyMap);

        // Remove vertex from all data structures
        remainingVertices.remove(vertex);
        // The vertex is removed from every neighbour set as well. Without this, later
        // neighbourhoods and fill-in counts would still see it.
        adjacencyMap.remove(vertex);
        adjacencyMap.values().parallelStream().forEach(neighbors -> neighbors.remove(vertex));
    }

    /**
     * Thread-safe neighborhood retrieval with parallel filtering
     */
    private Set<V> getNeighborhoodParallel(
            V vertex,
            ConcurrentHashMap<V, Set<V>> adjacencyMap,
            ConcurrentHashMap<V, Boolean> remainingVertices) {

        // Eliminated vertices have no entry, so an empty set is used. The result is a fresh key
        // set, separate from the stored adjacency set.
        Set<V> allNeighbors = adjacencyMap.getOrDefault(vertex, ConcurrentHashMap.newKeySet());

        return allNeighbors.parallelStream()
                .filter(remainingVertices::containsKey)
                .collect(Collectors.toConcurrentMap(
                        neighbor -> neighbor, neighbor -> true, (existing, replacement) -> true, ConcurrentHashMap::new))
                .keySet();
    }

    /**
     * Parallel fill-in edge addition using index-based partitioning
     */
    private void fillInNeighborhoodParallel(Set<V> vertices, ConcurrentHashMap<V, Set<V>> adjacencyMap) {
        List<V> vertexList = new ArrayList<>(vertices);

        // Use parallel stream with index-based iteration to avoid duplicates
        vertexList.parallelStream().forEach(v1 -> {
            // indexOf costs O(k) per element. It only gives each element its position, so that
            // skipping index + 1 visits each unordered pair once.
            int index1 = vertexList.indexOf(v1);
            vertexList.stream()
                    .skip(index1 + 1)
                    .parallel()
                    .forEach(v2 -> {
                        // computeIfAbsent creates a neighbour set if one is missing, and both
                        // directions are added.
                        adjacencyMap.computeIfAbsent(v1, k -> ConcurrentHashMap.newKeySet())
                                .add(v2);
                        adjacencyMap.computeIfAbsent(v2, k -> ConcurrentHashMap.newKeySet())
                                .add(v1);
                    });
        });
    }

    /**
     * Parallel fill-in calculation: counts missing edges among the remaining neighbors
     */
    private int calculateFillInParallel(
            V vertex, ConcurrentHashMap<V, Set<V>> adjacencyMap, ConcurrentHashMap<V, Boolean> remainingVertices) {

        Set<V> neighborhood = getNeighborhoodParallel(vertex, adjacencyMap, remainingVertices);
        // Zero or one neighbour cannot have a missing pair.
        if (neighborhood.size() <= 1) {
            return 0;
        }

        // Parallel missing edge counting using index-based iteration
        List<V> neighborList = new ArrayList<>(neighborhood);

        // This counts each unordered non-adjacent pair once. For neighbours {a, b, c} where only
        // a-b is an edge, the score is 2.
        return neighborList.parallelStream()
                .mapToInt(v1 -> {
                    int index1 = neighborList.indexOf(v1);
                    return (int) neighborList.stream()
                            .skip(index1 + 1)
                            .parallel() // Make inner stream parallel too
                            .filter(v2 -> !hasEdgeParallel(v1, v2, adjacencyMap))
                            .count();
                })
                .sum();
    }

    /**
     * Thread-safe edge existence check
     */
    private boolean hasEdgeParallel(V v1, V v2, ConcurrentHashMap<V, Set<V>> adjacencyMap) {
        Set<V> neighborsV1 = adjacencyMap.get(v1);
        Set<V> neighborsV2 = adjacencyMap.get(v2);

        // Both sets are checked, so an edge recorded from only one side still counts.
        return (neighborsV1 != null && neighborsV1.contains(v2))
                || (neighborsV2 != null && neighborsV2.contains(v1));
    }

    /**
     * Max Clique-based Treewidth Bound
     *
     * The treewidth is lower bounded by the size of the maximum clique minus
     * one, because any clique of size k must appear in some bag of the tree
     * decomposition, requiring treewidth ≥ k-1.
     *
     * Small graphs use the Bron-Kerbosch algorithm for an exact maximum clique;
     * larger graphs use a degree-based estimate.
     */
    private int maxCliqueTreewidth(Graph<V, DefaultEdge> graph) {
        // For performance, use approximations for large graphs
        if (graph.vertexSet().size() <= 50) {
            return findMaxCliqueBronKerbosch(graph) - 1;
        } else {
            return findMaxCliqueGreedy(graph) - 1;
        }
    }

    /**
     * Greedy Triangulation Algorithm for Treewidth Computation
     *
     * Processes vertices in the graph's vertex order, recording the largest
     * neighborhood seen and adding edges between the neighbors of each
     * processed vertex.
     */
    private int greedyTriangulationTreewidth(Graph<V, DefaultEdge> graph) {
        // Initialize adjacency information
        Map<V, Set<V>> adjacencyMap = new ConcurrentHashMap<>();
        graph.vertexSet().parallelStream().forEach(v -> {
            adjacencyMap.put(v, ConcurrentHashMap.newKeySet());
            adjacencyMap.get(v).addAll(Graphs.neighborSetOf(graph, v));
        });

        int maxBagSize = 0;
        Queue<V> eliminationOrder = new ConcurrentLinkedQueue<>(graph.vertexSet());

        // Process vertices in vertex set order
        while (!eliminationOrder.isEmpty()) {
            V vertex = eliminationOrder.poll();
            if (vertex == null) break;

            // This is the full stored adjacency set, with processed vertices not filtered out.
            Set<V> neighbors = adjacencyMap.get(vertex);
            maxBagSize = Math.max(maxBagSize, neighbors.size());

            // Add fill-in edges among the neighbors
            triangulateNeighborhood(neighbors, adjacencyMap);
        }

        return maxBagSize;
    }

    /**
     * Helper method for triangulation process
     */
    private void triangulateNeighborhood(Set<V> neighbors, Map<V, Set<V>> adjacencyMap) {
        List<V> neighborList = new ArrayList<>(neighbors);

        // Add all missing edges among neighbors
        neighborList.parallelStream().forEach(u -> {
            // Pairs already adjacent are skipped, and each new pair is written in both directions.
            neighborList.parallelStream()
                    .filter(v -> !v.equals(u) && !adjacencyMap.get(u).contains(v))
                    .forEach(v -> {
                        adjacencyMap.get(u).add(v);
                        adjacencyMap.get(v).add(u);
                    });
        });
    }

    // Helper Methods
    private int calculateFillIn(Set<V> neighbors, Map<V, Set<V>> adjacencyMap) {
        AtomicInteger fillIn = new AtomicInteger(0);
        neighbors.parallelStream().forEach(u -> {
            neighbors.parallelStream()
                    .filter(v -> !v.equals(u) && !adjacencyMap.get(u).contains(v))
                    .forEach(v -> fillIn.incrementAndGet());
        });
        // Each missing pair is seen once from u and once from v. For example, 4 hits mean 2
        // missing edges.
        return fillIn.get() / 2; // Each pair counted twice
    }

    private int findMaxCliqueBronKerbosch(Graph<V, DefaultEdge> graph) {
        Set<V> R = new HashSet<>();
        Set<V> P = new HashSet<>(graph.vertexSet());
        Set<V> X = new HashSet<>();

        AtomicInteger maxCliqueSize = new AtomicInteger(0);
        bronKerbosch(graph, R, P, X, maxCliqueSize);

        return maxCliqueSize.get();
    }

    private void bronKerbosch(Graph<V, DefaultEdge> graph, Set<V> R, Set<V> P, Set<V> X, AtomicInteger maxSize) {
        // With P and X both empty, R is a maximal clique, so its size is compared with the best
        // found so far.
        if (P.isEmpty() && X.isEmpty()) {
            maxSize.set(Math.max(maxSize.get(), R.size()));
            return;
        }

        // The loop walks a copy of P because P is shrunk inside it.
        for (V vertex : new HashSet<>(P)) {
            Set<V> neighbors = Graphs.neighborSetOf(graph, vertex);

            Set<V> newR = new HashSet<>(R);
            newR.add(vertex);

            Set<V> newP = new HashSet<>(P);
            newP.retainAll(neighbors);

            Set<V> newX = new HashSet<>(X);
            newX.retainAll(neighbors);

            bronKerbosch(graph, newR, newP, newX, maxSize);

            // Moving the vertex from P to X stops later branches from finding cliques that contain
            // it again.
            P.remove(vertex);
            X.add(vertex);
        }
    }

    private int findMaxCliqueGreedy(Graph<V, DefaultEdge> graph) {
        // Estimate from the largest closed neighborhood
        return graph.vertexSet().parallelStream()
                .mapToInt(v -> Graphs.neighborSetOf(graph, v).size() + 1)
                .max()
                .orElse(1);
    }

    private int computeFallbackTreewidth(Graph<V, DefaultEdge> graph) {
        // The maximum degree is used, and 0 for an empty graph.
        return graph.vertexSet().parallelStream()
                .mapToInt(v -> graph.degreeOf(v))
                .max()
                .orElse(0);
    }

    private Integer getFutureValue(Future<Integer> future) {
        try {
            // Any exception, including the CancellationException from a timed-out invokeAll,
            // yields null for the caller to filter out.
            return future.get();
        } catch (Exception e) {
            return null;
        }
    }

    public void shutdown() {
        // Calling shutdown on the common pool used by the no-argument constructor has no effect.
        // Only a work-stealing pool made by the other constructor is actually stopped.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
