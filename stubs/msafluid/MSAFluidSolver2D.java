/*
 * Stand-in for the MSAFluid library, which no package registry here serves: a small working 2D
 * stable-fluid solver written from what BotbaitFishing calls. The grid has NX x NY cells inside a
 * one-cell border. Velocities are normalised (one unit crosses the whole grid), dye is in colour
 * channels. Each update() takes what was added to the *Old arrays as sources, diffuses the
 * velocity with the viscosity, keeps it divergence-free, carries velocity and dye along it, fades
 * the dye and clears the *Old arrays.
 */
package msafluid;

import java.util.Arrays;

public class MSAFluidSolver2D {
	static final int	ITERATIONS	= 10;

	final int			NX, NY, W;
	boolean				rgb;
	float				fadeSpeed, dt = 1, visc;

	public float[]		r, g, b, u, v, rOld, gOld, bOld, uOld, vOld;

	public MSAFluidSolver2D(int NX, int NY) {
		this.NX = NX;
		this.NY = NY;
		W = NX + 2;
		int n = getNumCells();
		r = new float[n];
		g = new float[n];
		b = new float[n];
		u = new float[n];
		v = new float[n];
		rOld = new float[n];
		gOld = new float[n];
		bOld = new float[n];
		uOld = new float[n];
		vOld = new float[n];
	}

	public MSAFluidSolver2D enableRGB(boolean rgb) {
		this.rgb = rgb;
		return this;
	}

	public MSAFluidSolver2D setFadeSpeed(float fadeSpeed) {
		this.fadeSpeed = fadeSpeed;
		return this;
	}

	public MSAFluidSolver2D setDeltaT(float dt) {
		this.dt = dt;
		return this;
	}

	public MSAFluidSolver2D setVisc(float visc) {
		this.visc = visc;
		return this;
	}

	public int getWidth() {
		return W;
	}

	public int getHeight() {
		return NY + 2;
	}

	public int getNumCells() {
		return getWidth() * getHeight();
	}

	public int getIndexForNormalizedPosition(float x, float y) {
		int i = Math.min(Math.max((int) (x * NX) + 1, 1), NX);
		int j = Math.min(Math.max((int) (y * NY) + 1, 1), NY);
		return i + W * j;
	}

	public void update() {
		addSources(u, uOld);
		addSources(v, vOld);
		diffuse(1, u, copy(u, uOld));
		diffuse(2, v, copy(v, vOld));
		project(u, v, uOld, vOld);
		// the flow carries itself along
		copy(u, uOld);
		copy(v, vOld);
		advect(1, u, uOld, uOld, vOld);
		advect(2, v, vOld, uOld, vOld);
		project(u, v, uOld, vOld);

		dye(r, rOld);
		if (rgb) {
			dye(g, gOld);
			dye(b, bOld);
		}
		for (float[] a : new float[][] { rOld, gOld, bOld, uOld, vOld })
			Arrays.fill(a, 0);
	}

	// carries a dye channel along the flow and fades it
	void dye(float[] d, float[] d0) {
		addSources(d, d0);
		advect(0, d, copy(d, d0), u, v);
		for (int i = 0; i < d.length; i++)
			d[i] *= 1 - fadeSpeed;
	}

	static float[] copy(float[] from, float[] to) {
		System.arraycopy(from, 0, to, 0, from.length);
		return to;
	}

	void addSources(float[] x, float[] s) {
		for (int i = 0; i < x.length; i++)
			x[i] += s[i] * dt;
	}

	void diffuse(int bound, float[] x, float[] x0) {
		float a = dt * visc * NX * NY;
		for (int k = 0; k < ITERATIONS; k++) {
			for (int j = 1; j <= NY; j++)
				for (int i = 1; i <= NX; i++) {
					int c = i + W * j;
					x[c] = (x0[c] + a * (x[c - 1] + x[c + 1] + x[c - W] + x[c + W])) / (1 + 4 * a);
				}
			setBoundary(bound, x);
		}
	}

	// Removes the divergence of (uu, vv), measured in cell units, by solving for a pressure p and
	// subtracting its gradient.
	void project(float[] uu, float[] vv, float[] p, float[] div) {
		for (int j = 1; j <= NY; j++)
			for (int i = 1; i <= NX; i++) {
				int c = i + W * j;
				div[c] = -0.5f * (NX * (uu[c + 1] - uu[c - 1]) + NY * (vv[c + W] - vv[c - W]));
				p[c] = 0;
			}
		setBoundary(0, div);
		setBoundary(0, p);
		for (int k = 0; k < ITERATIONS; k++) {
			for (int j = 1; j <= NY; j++)
				for (int i = 1; i <= NX; i++) {
					int c = i + W * j;
					p[c] = (div[c] + p[c - 1] + p[c + 1] + p[c - W] + p[c + W]) / 4;
				}
			setBoundary(0, p);
		}
		for (int j = 1; j <= NY; j++)
			for (int i = 1; i <= NX; i++) {
				int c = i + W * j;
				uu[c] -= 0.5f * (p[c + 1] - p[c - 1]) / NX;
				vv[c] -= 0.5f * (p[c + W] - p[c - W]) / NY;
			}
		setBoundary(1, uu);
		setBoundary(2, vv);
	}

	// d = d0 traced back along (uu, vv) over one time step, sampled bilinearly
	void advect(int bound, float[] d, float[] d0, float[] uu, float[] vv) {
		for (int j = 1; j <= NY; j++)
			for (int i = 1; i <= NX; i++) {
				int c = i + W * j;
				float x = Math.min(Math.max(i - dt * NX * uu[c], 0.5f), NX + 0.5f);
				float y = Math.min(Math.max(j - dt * NY * vv[c], 0.5f), NY + 0.5f);
				int i0 = (int) x, j0 = (int) y, c0 = i0 + W * j0;
				float s = x - i0, t = y - j0;
				d[c] = (1 - s) * ((1 - t) * d0[c0] + t * d0[c0 + W]) + s * ((1 - t) * d0[c0 + 1] + t * d0[c0 + 1 + W]);
			}
		setBoundary(bound, d);
	}

	// Border cells copy their inner neighbour; the velocity component across a wall is reversed.
	void setBoundary(int bound, float[] x) {
		for (int i = 1; i <= NX; i++) {
			x[i] = bound == 2 ? -x[i + W] : x[i + W];
			x[i + W * (NY + 1)] = bound == 2 ? -x[i + W * NY] : x[i + W * NY];
		}
		for (int j = 1; j <= NY; j++) {
			x[W * j] = bound == 1 ? -x[1 + W * j] : x[1 + W * j];
			x[NX + 1 + W * j] = bound == 1 ? -x[NX + W * j] : x[NX + W * j];
		}
		x[0] = (x[1] + x[W]) / 2;
		x[NX + 1] = (x[NX] + x[NX + 1 + W]) / 2;
		x[W * (NY + 1)] = (x[1 + W * (NY + 1)] + x[W * NY]) / 2;
		x[NX + 1 + W * (NY + 1)] = (x[NX + W * (NY + 1)] + x[NX + 1 + W * NY]) / 2;
	}
}
