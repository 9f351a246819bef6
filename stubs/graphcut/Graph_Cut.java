/*
 * Stand-in for Fiji's Graph_Cut plugin, which no package registry serves: a binary minimum cut on
 * the 4-connected pixel grid; the max-flow is computed by JGraphT's Boykov-Kolmogorov algorithm.
 */
package graphcut;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.jgrapht.Graph;
import org.jgrapht.alg.flow.BoykovKolmogorovMFImpl;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;

import java.util.Set;

public class Graph_Cut<T> {

    /**
     * Data term: a pixel of value v (scaled to 0..1: float images as they are, integer images by
     * their type's maximum) costs dataWeight * v as background and dataWeight * (1 - v) as
     * foreground. Potts term: pottsWeight between neighbours, divided by 1 + edgeWeight where
     * either lies on the edge map (values above 0).
     *
     * @param edges edge map or null
     * @return 8-bit image: foreground (the bright side) 0, background 255
     */
    public ImagePlus processSingleChannelImage(ImagePlus img, ImagePlus edges, float dataWeight,
            float pottsWeight, float edgeWeight) {
        ImageProcessor ip = img.getProcessor();
        ImageProcessor edge = edges == null ? null : edges.getProcessor();
        double scale = img.getBitDepth() == 32 ? 1 : ip.maxValue();
        int width = ip.getWidth();
        int height = ip.getHeight();
        int n = width * height;
        int source = n;
        int sink = n + 1;

        Graph<Integer, DefaultWeightedEdge> graph = new SimpleDirectedWeightedGraph<>(DefaultWeightedEdge.class);
        for (int i = 0; i < n + 2; i++)
            graph.addVertex(i);
        for (int i = 0; i < n; i++) {
            double v = Math.min(Math.max(ip.getf(i) / scale, 0), 1);
            link(graph, source, i, dataWeight * v);
            link(graph, i, sink, dataWeight * (1 - v));
            int x = i % width;
            if (x + 1 < width)
                neighbours(graph, edge, i, i + 1, pottsWeight, edgeWeight);
            if (i + width < n)
                neighbours(graph, edge, i, i + width, pottsWeight, edgeWeight);
        }

        BoykovKolmogorovMFImpl<Integer, DefaultWeightedEdge> maxFlow = new BoykovKolmogorovMFImpl<>(graph);
        maxFlow.calculateMinCut(source, sink);
        Set<Integer> foreground = maxFlow.getSourcePartition();

        ByteProcessor out = new ByteProcessor(width, height);
        for (int i = 0; i < n; i++)
            out.set(i, foreground.contains(i) ? 0 : 255);
        return new ImagePlus(img.getTitle(), out);
    }

    private static void neighbours(Graph<Integer, DefaultWeightedEdge> graph, ImageProcessor edge, int a, int b,
            float pottsWeight, float edgeWeight) {
        double w = pottsWeight;
        if (edge != null && (edge.get(a) > 0 || edge.get(b) > 0))
            w /= 1 + edgeWeight;
        link(graph, a, b, w);
        link(graph, b, a, w);
    }

    private static void link(Graph<Integer, DefaultWeightedEdge> graph, int from, int to, double weight) {
        graph.setEdgeWeight(graph.addEdge(from, to), weight);
    }
}
