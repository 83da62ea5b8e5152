/*
 * Runs a full-screen fluid simulation in which coloured dye and velocity are pushed in on timers,
 * by mouse motion and by commands read from a serial link, while line particles and five fish
 * images drift with the flow. Each frame, draw fires the timed injectors, steps the solver and
 * paints its RGB field as a stretched image. It then updates and draws the particles through raw
 * OpenGL, places the fish, shows the GUI when toggled, reports how many fish sit in the middle
 * band, and drains the serial input. addForce is the one place that writes into the solver's
 * previous-step arrays and spawns particles. A ControlP5 dropdown and button choose and open the
 * port that readData and sendSerial share.
 */
import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.DropdownList;
import controlP5.Group;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.media.opengl.GL2;

import msafluid.MSAFluidSolver2D;

import processing.core.PApplet;
import processing.core.PImage;
import processing.opengl.PJOGL;
import processing.opengl.PGraphicsOpenGL;
import processing.serial.Serial;

public class BotbaitFishing extends PApplet {

	final static boolean	DEBUG						= false;

	/**
	 * Number of fluid cells across; the row count is derived from the window's aspect ratio in
	 * setup.
	 */
	final float				FLUID_WIDTH					= 120;

	/**
	 * Sets both the number of fish images and the number of dedicated fish particles that steer
	 * them, so the two arrays stay index-aligned.
	 */
	final static int		numFish						= 5;

	// turns fluid drawing on or off
	boolean					drawFluid					= true;
	MSAFluidSolver2D		fluidSolver;
	ParticleSystem			particleSystem;

	PImage					imgFluid;
	PImage[]				fishImg						= new PImage[numFish];

	/**
	 * Multiplying a pixel coordinate by these maps it into the 0..1 range that addForce and the
	 * solver index lookup expect.
	 */
	float					invWidth, invHeight;	// inverse of screen
													// dimensions
	float					aspectRatio, aspectRatio2;

	Serial					arduino;

	@Override
	public void setup() {
		// P3D is needed because ParticleSystem.updateAndDraw casts the renderer to PGraphicsOpenGL
		// and issues raw GL calls.
		size(displayWidth * 49 / 50, displayHeight * 49 / 50, P3D);
		noStroke();
		invWidth = 1.0f / width;
		invHeight = 1.0f / height;
		aspectRatio = width * invHeight;
		aspectRatio2 = aspectRatio * aspectRatio;

		// create fluid and set options
		fluidSolver = new MSAFluidSolver2D((int) (FLUID_WIDTH), (int) (FLUID_WIDTH * height / width));

		fluidSolver.enableRGB(true).setFadeSpeed(0.003f).setDeltaT(0.7f).setVisc(0.0001f);

		// create image to hold fluid picture
		imgFluid = createImage(fluidSolver.getWidth(), fluidSolver.getHeight(), RGB);

		// create particle system
		particleSystem = new ParticleSystem();

		// load fishy
		for (int i = 0; i < numFish; i++) {
			fishImg[i] = loadImage("fish.png");
		}

		initControlP5();

	}

	@Override
	public void draw() {

		// init ocean
		doInitOcean();

		// blurps
		doBlurps();

		// corner blurps
		doCornerBlurps();

		// side blurps
		doSideBlurps();

		// update simulation
		fluidSolver.update();

		// draw to screen
		if (drawFluid) {
			// The fluid's channel values, doubled, are packed with color() under whatever
			// colorMode the calls above left in place; addForce leaves RGB with a 0..1 range.
			for (int i = 0; i < fluidSolver.getNumCells(); i++) {
				int scale = 2;
				imgFluid.pixels[i] = color(fluidSolver.r[i] * scale, fluidSolver.g[i] * scale, fluidSolver.b[i] * scale);
			}
			imgFluid.updatePixels();
			imageMode(CORNER);
			// The small fluid image is stretched over the whole window, so each cell covers many
			// pixels.
			image(imgFluid, 0, 0, width, height);
		}

		particleSystem.updateAndDraw();

		rotateFishes();

		if (guiVisible) {
			cp5.draw();
			cp5Ports.draw();
		}

		// check how many fish are in the middle band
		checkForFishies();

		// check and parse serial data
		readData();

	}

	// ---- fluid interaction ----

	public void mousePressed() {
		// no action on mouse press
	}

	public void mouseMoved() {
		float nx = mouseX * invWidth;
		float ny = mouseY * invHeight;
		// Position and mouse movement are both normalised to the 0..1 range, so the same gesture
		// has the same strength at any window size.
		addForce(nx, ny, (mouseX - pmouseX) * invWidth, (mouseY - pmouseY) * invHeight, generateColour(nx, ny));
	}

	public void keyPressed() {
		switch (key) {
		case 'h':
			guiVisible = !guiVisible;
			break;
		case 'r':
			renderUsingVA = !renderUsingVA;
			println("renderUsingVA: " + renderUsingVA);
			break;
		}

		// The frame rate is printed on every key press, whichever key it is.
		println(frameRate);
	}

	// -----------------------------------------------------------
	public void addForce(float x, float y, float dx, float dy, int colour) {
		// With aspectRatio2 the vertical part is scaled to the same units as the horizontal. A
		// call with no movement gives speed 0 and changes nothing.
		float speed = dx * dx + dy * dy * aspectRatio2; // balance the x and y
														// components of speed
														// with the screen
														// aspect ratio

		if (speed > 0) {
			if (x < 0)
				x = 0;
			else if (x > 1)
				x = 1;
			if (y < 0)
				y = 0;
			else if (y > 1)
				y = 1;

			float colorMult = 5;
			float velocityMult = 30.0f;

			// Clamping first keeps the index inside the grid when a caller passes an edge
			// coordinate such as 0 or 1.
			int index = fluidSolver.getIndexForNormalizedPosition(x, y);

			// This switch makes red(), green() and blue() return 0..1, and it also stays in effect
			// for later color() calls.
			colorMode(PApplet.RGB, 1);
			fluidSolver.rOld[index] += red(colour) * colorMult;
			fluidSolver.gOld[index] += green(colour) * colorMult;
			fluidSolver.bOld[index] += blue(colour) * colorMult;
			// Each effective call spawns 10 particles around the matching pixel position. A loop
			// of repeated calls therefore adds many particles and adds the same force to the same
			// cell again and again.
			particleSystem.addParticles(x * width, y * height, 10);
			fluidSolver.uOld[index] += dx * velocityMult;
			fluidSolver.vOld[index] += dy * velocityMult;

		}
	}

	public int generateColour(float x, float y) {
		colorMode(PApplet.HSB, 360, 1, 1);

		// The hue depends on position and drifts by one degree per frame. For example, x=0.5,
		// y=0.25 at frameCount 100 gives (0.75*180+100)%360 = 235. As a side effect it leaves
		// colorMode in HSB.
		return color((((x + y) * 180) + frameCount) % 360, 1, 1);
	}

	// ------------------------------------------------------

	// ----- Serial -----------------------------------------
	int			port			= 99;

	boolean		connected		= false;

	/**
	 * The maximum number of characters stored per message, counting the leading '!' and the
	 * trailing '~'.
	 */
	int			msgLen			= 12;

	int			msgIndex		= 0;

	char[]		msg				= new char[msgLen];

	boolean		reading			= false;

	boolean		completed		= false;

	/**
	 * Kept between messages, so a DS command whose value is not parsed repeats the previous count.
	 */
	int			receivedValue	= 0;

	static String	moveXSerial		= "MX";
	static String	moveYSerial		= "MY";
	static String	fishNumSerial	= "FF";

	static String	disturbSerial	= "DS";
	static String	inkSerial		= "IN";

	// reads messages of the form !XX:value~ from the serial port
	public void readData() {

		if (!connected)
			return;

		while (arduino.available() > 0) {
			char temp = arduino.readChar();

			if (temp == '!')
				reading = true;

			// A '!' in the middle of a message is stored as a plain character rather than
			// restarting the buffer.
			if (reading && msgIndex < msgLen)
				msg[msgIndex++] = temp;

			// A '~' after a '!' completes the message even if it was never stored, and then the
			// endChar check below rejects it.
			if (reading && temp == '~') {
				reading = false;
				completed = true;
			}

			if (completed) {

				// Trace for "!DS:3~": msg holds '!','D','S',':','3','~' and msgIndex is 6. The
				// command becomes "DS", the value loop copies index 4 only to give "3", msg[5] is
				// '~', and parseCommand("DS","3") runs.
				String commandStr = "";
				if (msg[0] == '!')
					commandStr = commandStr + msg[1] + msg[2];
				String valStr = "";
				if (msg[3] == ':')
					for (int i = 4; i < msgIndex - 1; i++)
						valStr = valStr + msg[i];

				boolean endChar = false;
				if (msg[msgIndex - 1] == '~')
					endChar = true;

				if (endChar)
					parseCommand(commandStr, valStr);

				// Both the index and the flag are reset whether or not the message was accepted,
				// so the next '!' starts a fresh buffer.
				msgIndex = 0;
				completed = false;
			}
		}
	}

	public void parseCommand(String msg, String value) {
		if (msg.equals(disturbSerial)) {
			// Integer.parseInt throws NumberFormatException for non-numeric text. A value of five
			// or more characters leaves receivedValue unchanged, and that old value still sets how
			// many disturbances run.
			if (value != "" && value.length() < 5)
				receivedValue = Integer.parseInt(value);

			for (int i = 0; i < receivedValue; i++) {
				disturbance();
			}
		} else if (msg.equals(inkSerial)) {
			inkance();
		}
	}

	public void sendSerial(String message, int value) {
		// Uses the same !XX:value~ framing that readData parses, for example "!FF:3~".
		arduino.write("!" + message + ":" + value + "~");
	}

	// -----------------------------------------------------------
	// Particle
	// -----------------------------------------------------------
	class Particle {
		final static float	MOMENTUM	= 0.7f;
		final static float	FLUID_FORCE	= 0.9f;

		float				x;
		float				y;
		float				x0;
		float				y0;
		float				vx;
		float				vy;
		float				radius;				// particle's size
		float				alpha;
		float				mass;

		/**
		 * A particle counts as alive while alpha is above zero, and re-initialising reuses the
		 * object without allocating a new one.
		 */
		public void init(float x, float y) {
			this.x = x;
			this.y = y;
			vx = 0;
			vy = 0;
			radius = 5;
			alpha = random(0.3f, 1.0f);
			mass = random(0.1f, 1.0f);
		}

		public void update() {
			if (alpha == 0)
				return;

			x0 = x;
			y0 = y;

			// The pixel position is normalised so the solver can find the cell under the particle.
			int index = fluidSolver.getIndexForNormalizedPosition(x * invWidth, y * invHeight);

			// The new velocity is 70% of the old one plus the cell's velocity, scaled to pixels
			// and weighted by mass. Lighter particles therefore follow the flow less strongly.
			vx = vx * MOMENTUM + fluidSolver.u[index] * width * mass * FLUID_FORCE;
			vy = vy * MOMENTUM + fluidSolver.v[index] * height * mass * FLUID_FORCE;

			x += vx;
			y += vy;

			// At a window edge the particle is pinned to the border and its velocity on that axis
			// is reversed, so it bounces.
			if (x < 0) {
				x = 0;
				vx *= -1;
			} else if (x > width) {
				x = width;
				vx *= -1;
			}

			if (y < 0) {
				y = 0;
				vy *= -1;
			} else if (y > height) {
				y = height;
				vy *= -1;
			}

			float velocity2 = vx * vx + vy * vy;

			// force random
			if (velocity2 < 1) {
				vx = random(-1, 1);
				vy = random(-1, 1);
			}

			// Starting from alpha 1, it takes about 4600 frames of multiplying by 0.999 to fall
			// under 0.01, when the particle is marked dead.
			alpha *= 0.999f;
			if (alpha < 0.01f)
				alpha = 0;
		}

		// draw using a vertex array instead, need to pass FloatBuffers
		public void updateVertexArrays(int i, FloatBuffer vArray, FloatBuffer cArray) {
			// velocity as line
			int ix = i * 4;
			vArray.put(ix++, x - vx);
			vArray.put(ix++, y - vy);
			vArray.put(ix++, x);
			vArray.put(ix++, y);

			int iz = i * 6;
			cArray.put(iz++, alpha);
			cArray.put(iz++, alpha);
			cArray.put(iz++, alpha);
			cArray.put(iz++, alpha);
			cArray.put(iz++, alpha);
			cArray.put(iz++, alpha);
		}

		// basic old-school line drawing
		public void drawOldSchool(GL2 gl) {
			// It must be called between glBegin(GL_LINES) and glEnd. It emits one segment whose
			// length equals the current velocity.
			gl.glColor3f(alpha, alpha, alpha);
			gl.glVertex2f(x - vx, y - vy);
			gl.glVertex2f(x, y);
		}

	}

	boolean	renderUsingVA	= false;

	/**
	 * A screen-sized quad drawn with alpha = speed moves every pixel part of the way toward the
	 * given colour. This leaves fading trails when the fluid image is not repainted.
	 */
	public void fadeToColor(GL2 gl, float r, float g, float b, float speed) {
		gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(r, g, b, speed);
		gl.glBegin(GL2.GL_QUADS);
		gl.glVertex2f(0, 0);
		gl.glVertex2f(width, 0);
		gl.glVertex2f(width, height);
		gl.glVertex2f(0, height);
		gl.glEnd();
	}

	// -----------------------------------------------------------
	// Particle System
	// -----------------------------------------------------------
	class ParticleSystem {
		FloatBuffer		posArray;
		FloatBuffer		colArray;

		final static int	maxParticles	= 5000;
		int					curIndex;
		/**
		 * These form a ring buffer: addParticle overwrites the slot at curIndex, so once 5000
		 * particles have been spawned the oldest are recycled.
		 */
		Particle[]			particles		= new Particle[maxParticles];
		Particle[]			fishParticles	= new Particle[numFish];

		ParticleSystem() {

			// init the particles
			for (int i = 0; i < maxParticles; i++) {
				particles[i] = new Particle();
			}

			for (int i = 0; i < numFish; i++) {
				fishParticles[i] = new Particle();
				// The constructor runs from setup after size(), so width and height already hold
				// the window size here.
				fishParticles[i].init(random(0, width), random(0, height));
				fishParticles[i].mass = 0.8f;
			}

			// init the buffers for the vertex arrays
			curIndex = 0;
			int particleBytes = 160160;
			int colorBytes = 240240;
			posArray = ByteBuffer.allocateDirect(particleBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
			colArray = ByteBuffer.allocateDirect(colorBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}

		public void updateAndDraw() {

			PGraphicsOpenGL pgl = (PGraphicsOpenGL) g;
			// Raw GL calls are bracketed by beginPGL and endPGL so that Processing's own renderer
			// state is handed over and then restored.
			pgl.beginPGL();

			// get the raw GL context
			GL2 gl = ((PJOGL) pgl.pgl).gl.getGL2();
			gl.glEnable(GL2.GL_BLEND);

			if (!drawFluid) {
				fadeToColor(gl, 0, 0, 0, 0.05f);
			}

			// switch to rendering additive particles
			gl.glBlendFunc(GL2.GL_ONE, GL2.GL_ONE);

			// smooth 1px lines
			gl.glEnable(GL2.GL_LINE_SMOOTH);
			gl.glLineWidth(1);

			if (renderUsingVA) {
				for (int i = 0; i < maxParticles; i++) {
					if (particles[i].alpha > 0) {
						particles[i].update();
						particles[i].updateVertexArrays(i, posArray, colArray);
					}
				}

				gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
				gl.glVertexPointer(2, GL2.GL_FLOAT, 0, posArray);
				gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
				gl.glColorPointer(3, GL2.GL_FLOAT, 0, colArray);
				// It draws two vertices for every slot, whether or not that particle was updated
				// this frame.
				gl.glDrawArrays(GL2.GL_LINES, 0, maxParticles * 2);
			} else {
				gl.glBegin(GL2.GL_LINES);
				for (int i = 0; i < maxParticles; i++) {
					if (particles[i].alpha > 0) {
						particles[i].update();
						particles[i].drawOldSchool(gl);
					}
				}

				// update and draw the fish particles, keeping them fully visible
				for (int i = 0; i < numFish; i++) {

					fishParticles[i].update();
					fishParticles[i].drawOldSchool(gl);

					// Alpha is reset after each update so the per-frame fade never kills a fish
					// particle.
					fishParticles[i].alpha = 1.0f;
				}

				gl.glEnd();
			}

			gl.glDisable(GL2.GL_BLEND);
			pgl.endPGL();
		}

		public void addParticles(float x, float y, int count) {
			for (int i = 0; i < count; i++)
				addParticle(x + random(-15, 15), y + random(-15, 15));
		}

		public void addParticle(float x, float y) {
			particles[curIndex].init(x, y);
			curIndex++;
			if (curIndex >= maxParticles)
				curIndex = 0;
		}

	}

	// -----------------------------------------
	// Sketches

	boolean		initedOcean		= false;
	int			initedCnt		= 0, lastInitOc = 0;
	int			lastBlurp		= 0;
	int			lastCornerBlurp	= 0, cornerBlurp = 0;
	int			lastSideBlurp	= 0, sideBlurp = 0;

	float[]		fishAngle		= new float[numFish];

	boolean		disturbanceDir	= false;

	int			lastFishCountSend	= 0;

	/**
	 * Pushes dye inward with force 0.3 from points spaced a tenth apart along all four edges, each
	 * point coloured by its position.
	 */
	public void initOcean() {

		float force = 0.3f;

		colorMode(PApplet.HSB, 360, 1, 1);
		generateColour(0, 1);

		// push inward from all four edges
		for (float edgePos = 0.1f; edgePos < 1; edgePos += 0.1f) {
			addForce(edgePos, 0, 0, force, generateColour(edgePos, 0));
			addForce(edgePos, 1, 0, -force, generateColour(edgePos, 1));
			addForce(0, edgePos, force, 0, generateColour(0, edgePos));
			addForce(1, edgePos, -force, 0, generateColour(1, edgePos));
		}
	}

	public void doInitOcean() {
		// Runs initOcean ten times, at least 10 ms apart, and then never again.
		if (!initedOcean && millis() - lastInitOc >= 10) {
			initOcean();
			initedCnt++;
			if (initedCnt >= 10)
				initedOcean = true;

			lastInitOc = millis();
		}
	}

	public void doBlurps() {
		// Every 500 ms it adds a random push at a random spot, with each velocity component in
		// -0.5..0.5.
		if (millis() - lastBlurp >= 500) {
			colorMode(PApplet.HSB, 360, 1, 1);
			int colour = generateColour(random(0, 1), random(0, 1));
			addForce(random(0, 1), random(0, 1), random(-0.5f, 0.5f), random(-0.5f, 0.5f), colour);

			lastBlurp = millis();
		}
	}

	public void doCornerBlurps() {
		if (millis() - lastCornerBlurp >= 1000) {

			float speed = 0.2f;

			colorMode(PApplet.HSB, 360, 1, 1);
			int colour = generateColour(random(0, 1), random(0, 1));

			// Cycles through the corners (top-left, top-right, bottom-left, bottom-right) with one
			// corner every second, each pushed diagonally inward. Setting -1 in case 3 makes the
			// increment below wrap back to 0.
			switch (cornerBlurp) {
			case 0:
				addForce(0, 0, speed, speed, colour);
				break;
			case 1:
				addForce(1, 0, -speed, speed, colour);
				break;
			case 2:
				addForce(0, 1, speed, -speed, colour);
				break;
			case 3:
				addForce(1, 1, -speed, -speed, colour);
				cornerBlurp = -1;
				break;
			}

			cornerBlurp++;
			lastCornerBlurp = millis();

		}

	}

	public void doSideBlurps() {
		if (millis() - lastSideBlurp >= 500) {

			float speed = 0.5f;
			int colour = generateColour(random(0, 1), random(0, 1));

			// Cycles through the midpoints of the top, right, bottom and left edges every 500 ms,
			// pushing each toward the centre.
			switch (sideBlurp) {
			case 0:
				addForce(0.5f, 0, 0, speed, colour);
				break;
			case 1:
				addForce(1, 0.5f, -speed, 0, colour);
				break;
			case 2:
				addForce(0.5f, 1, 0, -speed, colour);
				break;
			case 3:
				addForce(0, 0.5f, speed, 0, colour);
				sideBlurp = -1;
				break;
			}

			sideBlurp++;
			lastSideBlurp = millis();

		}

	}

	public void disturbance() {

		colorMode(PApplet.HSB, 360, 1, 1);
		generateColour(0, 1);

		float ox = 0.5f;
		float oy = random(0, 1);

		float force = 0.3f;

		// Starting from the centre column at a random height, it pushes along the diagonal with
		// strengths rising by 0.1. Successive calls alternate between down-right and up-left, so a
		// DS count of 2 pushes both ways.
		if (disturbanceDir) {
			for (float offset = 0.1f; offset < 0.7f; offset += 0.1f) {
				addForce(ox, oy, force + offset, force + offset, generateColour(ox, oy));
			}
		} else {
			for (float offset = 0.1f; offset < 0.7f; offset += 0.1f) {
				addForce(ox, oy, -(force + offset), -(force + offset), generateColour(ox, oy));
			}
		}

		disturbanceDir = !disturbanceDir;
	}

	public void inkance() {

		float force = 0.1f;

		generateColour(0, 1);

		{

			int i = 0;

			// On each row, spaced a tenth apart, it pushes horizontally from the centre with
			// growing strength. Even-numbered rows go right and odd ones go left, so the ink
			// splits into alternating streaks.
			for (float yoff = 0.1f; yoff < 1; yoff += 0.1f) {
				for (float offset = 0.1f; offset < 0.7f; offset += 0.1f) {
					if (i % 2 == 0) {
						addForce(0.5f, yoff, force + offset, 0, generateColour(0.5f, yoff));
					} else {
						addForce(0.5f, yoff, -(force + offset), 0, generateColour(0.5f, yoff));
					}
				}
				i++;
			}

		}

	}

	public void checkForFishies() {
		// count the fish in the middle band of the screen
		int middleCnt = 0;
		for (int i = 0; i < numFish; i++) {

			float x = particleSystem.fishParticles[i].x * invWidth;

			// The middle band is the central half of the screen width, from 25% to 75%.
			if (x >= 0.25 && x <= 0.75f) {
				middleCnt++;
			}

		}

		// The count is sent to the serial device at most once a second, and only while connected.
		if (middleCnt >= 0 && millis() - lastFishCountSend >= 1000) {
			if (connected)
				sendSerial(fishNumSerial, middleCnt);
			lastFishCountSend = millis();
		}
	}

	public void rotateFishes() {

		imageMode(PApplet.CENTER);
		for (int i = 0; i < numFish; i++) {

			pushMatrix();
			translate(width / 2, height / 2);
			// The two translations together place the origin at the fish particle's pixel
			// position.
			translate(-width / 2 + particleSystem.fishParticles[i].x, -height / 2 + particleSystem.fishParticles[i].y);

			// keep the previous heading while the fish is nearly still
			if (PApplet.abs(particleSystem.fishParticles[i].vy) >= 1 || PApplet.abs(particleSystem.fishParticles[i].vx) >= 1) {
				// The heading is the direction of the velocity in radians, so the image turns
				// toward where the fish is moving.
				fishAngle[i] = PApplet.atan2(particleSystem.fishParticles[i].vy, particleSystem.fishParticles[i].vx);
			}

			rotate(fishAngle[i]);

			// With CENTER image mode the picture is centred on the particle and rotates about its
			// middle.
			image(fishImg[i], 0, 0);

			translate(-fishImg[i].width / 2, -fishImg[i].height / 2);

			popMatrix();
		}
	}

	ControlP5							cp5;
	ControlP5							cp5Ports;
	boolean								guiVisible			= false;
	DropdownList						d1;

	public void initControlP5() {
		cp5 = new ControlP5(this);
		cp5Ports = new ControlP5(this);

		// Auto-drawing is turned off so that draw() paints both GUIs itself, and only while
		// guiVisible is set with the 'h' key.
		cp5.setAutoDraw(false);
		cp5Ports.setAutoDraw(false);

		cp5.setMoveable(false);
		cp5Ports.setMoveable(false);

		loadGui();

		for (int i = 0; i < Serial.list().length; i++) {
			// Each port name is added with its index in Serial.list() as its value. controlEvent
			// stores that index in port.
			d1.addItem(Serial.list()[i], i);
		}

		frame.setBackground(new Color(0, 0, 0));
	}

	public void loadGui() {

		Group g1 = cp5.addGroup("g0").setPosition(45, 10).setWidth(width - 90).setHeight(60).setBackgroundHeight(60).activateEvent(true).setBackgroundColor(color(255, 80)).setLabel("")
				.disableCollapse().hideBar();

		d1 = cp5Ports.addDropdownList("serialports").setPosition(360, 55).setSize(200, 150).setBarHeight(30).setCaptionLabel("Serial Ports");

		customize(d1); // customize the first list

		cp5.addButton("connect").setValue(0).setPosition(530, 15).setSize(100, 30).setGroup(g1).setCaptionLabel("Connect!").getCaptionLabel().align(CENTER, CENTER);

	}

	public void customize(DropdownList ddl) {
		ddl.setBackgroundColor(color(190));
		ddl.setItemHeight(30);
		ddl.getCaptionLabel().align(CENTER, CENTER);
		ddl.valueLabel().style().marginTop = 3; // the +/- aligned vertically
												// centered
	}

	public void controlEvent(ControlEvent theEvent) {
		if (theEvent.isGroup()) {

			if (theEvent.getGroup().getName().equals("serialports")) {

				// The dropdown value is the index given in initControlP5, which connect uses to
				// look up the port name.
				port = (int) theEvent.getGroup().getValue();

				println("selected port: " + port);
			}

		}

	}

	/**
	 * ControlP5 calls this when the button named "connect" fires, matching it by name. Each press
	 * toggles between opening the selected port at 9600 baud and closing it.
	 */
	public void connect(int i) {

		if (!connected) {

			// A port value of 99 means no port has been chosen from the dropdown yet.
			if (port != 99) {
				arduino = new Serial(this, Serial.list()[port], 9600);
				println("connected");
				connected = true;
				cp5.getController("connect").setCaptionLabel("Disconnect");
			} else {
				println("need to select a port!");
			}
		} else {
			arduino.clear();
			arduino.stop();
			cp5.getController("connect").setCaptionLabel("Connect!");
			connected = false;
		}

	}

	static public void main(String args[]) {
		String[] a = {"--full-screen","--bgcolor=#666666", "--stop-color=#cccccc", "BotbaitFishing"};
		if (args != null) {
			// Extra command-line arguments are appended after the sketch name, so PApplet passes
			// them to the sketch.
			PApplet.main(concat(a, args));
		} else {
			PApplet.main(a);
		}
	}
}
