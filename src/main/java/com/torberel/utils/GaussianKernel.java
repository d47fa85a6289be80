/*
 * Builds a square convolution kernel of side 2r+1 filled with 2D Gaussian weights whose standard
 * deviation is r/3, normalized so they sum to one. The constructor gets its data from the static
 * builder because the superclass must receive the array before any instance state exists. The
 * stored radius lets createSeparableKernels build the matching pair of one-dimensional kernels: a
 * row and a column. Applying the row and then the column gives the same blur as the square kernel,
 * at lower cost.
 */
package com.torberel.utils;

import java.awt.image.Kernel;

public class GaussianKernel
    extends Kernel
{
    private int radius;

    public GaussianKernel(int r)
    {
        super(2 * r + 1, 2 * r + 1, createGaussianData(r));
        radius = r;
    }

    public static float[] createGaussianData(int r)
    {
        float[] data = new float[(r * 2 + 1) * (r * 2 + 1)];
        double sum = 0.0;
        int i;
        int r1 = 2 * r + 1;
        // Sigma is a third of the radius, so the kernel edge lies three sigmas out; for r=3, sigma
        // is 1 and sigma2 is 2.
        double sigma = r / 3.0;
        double sigma2 = 2.0 * Math.pow(sigma, 2.0);
        double sigma2pir = sigma2 * Math.PI;
        for (i = 0; i < r1; ++i)
        {
            for (int j = 0; j < r1; ++j)
            {
                double x = i - r;
                double y = j - r;
                // The weight depends only on the offset from the centre; for r=3 the centre cell
                // (x=y=0) gets 1/(2π), about 0.159, before normalization.
                data[i * r1 + j] = (float) (Math.pow(Math.E, -(x * x + y * y) / sigma2) / sigma2pir);
                sum += data[i * r1 + j];
            }
        }
        // Normalization visits the cells column by column rather than row by row, but it still
        // covers the whole square, so the weights end up summing to 1.
        for (i = 0; i < r1; ++i)
        {
            for (int j = 0; j < r1; ++j)
                data[j * r1 + i] /= sum;
        }
        return data;
    }

    public Kernel[] createSeparableKernels()
    {
        float[] data = new float[radius * 2 + 1];
        double sum = 0.0;
        int i;
        int r1 = 2 * radius + 1;
        double sigma = radius / 3.0;
        double sigma2 = 2.0 * Math.pow(sigma, 2.0);
        // The 1D constant is the square root of the 2D one, so a row weight times a column weight
        // reproduces the square kernel's weight.
        double srpi = Math.sqrt(sigma2 * Math.PI);
        for (i = 0; i < r1; ++i)
        {
            double x = i - radius;
            data[i] = (float) (Math.pow(Math.E, -(x * x) / sigma2) / srpi);
            sum += data[i];
        }
        // normalize
        for (i = 0; i < r1; ++i)
        {
            data[i] /= sum;
        }
        // Both kernels use the same weights, laid out as r1 wide by 1 high and as 1 wide by r1
        // high.
        Kernel horizontalKernel = new Kernel(r1, 1, data);
        Kernel verticalKernel = new Kernel(1, r1, data);
        return new Kernel[]
                {
                horizontalKernel, verticalKernel};
    }
}
