/*
 * Starts a three-player match and either shows it live in a window (main) or runs it headless and
 * returns the result (runOnceAndReturnTheWinner). main reads the window size, match length,
 * slow-down factor and seed from the arguments and builds a GameState from the seed. It then
 * creates a Match, whose constructor already starts the network server, and builds one combined
 * transform matrix for the map and player renderers. The window loop draws the background, map,
 * players and HUD each frame. The match itself runs on a separate daemon thread that starts on the
 * first space press, and the loop reads areaCounts and winnerIndex from that thread's shared
 * objects.
 */
package lenz.htw.thnebsmuf;

import static org.lwjgl.opengl.GL30.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import unnamed.GameState;
import unnamed.Matrix;
import unnamed.MapRenderer;
import unnamed.PlayerRenderer;
import unnamed.ShaderProgram;
import unnamed.TextRenderer;

public class Server {

    // player colors (RGB):
    private static final float[] playerColors = {
            1.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.35f, 0.4f, 1.0f
    };

    /**
     * Shared by main and both runOnceAndReturnTheWinner overloads; each call replaces it, and the
     * render loop reads its remaining time, names and winnerIndex.
     */
    private static Match currentMatch;

    public static void main(String[] args) {
        int width = 1800;
        int height = 1000;
        // Defaults, kept for any argument not given.
        int playSeconds = 71;
        float slowDown = 1.0f;
        long seed = new Random().nextLong();

        // parse command line arguments:
        boolean badArg = false;
        ArrayList<String> argList = new ArrayList<>();
        argList.addAll(Arrays.asList(args));
        // Arguments are positional, so a value can only be set if all values before it are given.
        // For example, "1280 720 30" sets the width, height and play time and keeps slowDown 1.0
        // and a random seed. A non-numeric value throws NumberFormatException from valueOf and
        // ends startup.
        if (argList.size() >= 2 && argList.size() <= 5) {
            width = Integer.valueOf(argList.get(0));
            height = Integer.valueOf(argList.get(1));
            if (argList.size() >= 3) {
                playSeconds = Integer.valueOf(argList.get(2));
                if (argList.size() >= 4) {
                    slowDown = Float.valueOf(argList.get(3));
                    if (argList.size() == 5) {
                        seed = Long.valueOf(argList.get(4));
                    }
                }
            }
        } else {
            badArg = true;
        }
        // Only prints the usage; the program still starts with the defaults.
        if (badArg) {
            System.out.println("Start with 2-5 integer parameters:\n" +
                    "\t<window width> <window height> <play time in seconds> <slow down factor> <random seed>\n" +
                    "\tdefaults: " + width + " " + height + " " +
                    playSeconds + " " + slowDown + " random");
        }
        // Printing the seed lets the same level be played again by passing it as the fifth
        // argument.
        System.out.println("Seed for this level: " + seed);

        GameState gameState = new GameState(seed);


        // The server starts here, so clients can connect before space is pressed.
        currentMatch = new Match(playSeconds, slowDown, seed, gameState);

        Thread matchThread = new Thread(currentMatch);
        // As a daemon, the match thread does not keep the JVM alive once the window loop ends and
        // main returns.
        matchThread.setDaemon(true);

        // Now assume as display have a certain width and height:
        final Window win = new Window("Tron Has NEver Been So MUch Fun", width, height);

        // background:
        ShaderProgram bgShader = new ShaderProgram("bg");
        // The program must be in use before glUniform3f can set its uniforms. Each of the three
        // vectors gets random components, and the third component is at least 0.1.
        glUseProgram(bgShader.getProgramId());
        glUniform3f(glGetUniformLocation(bgShader.getProgramId(), "r"), (float) Math.random(), (float) Math.random(), 0.1f + (float) Math.random());
        glUniform3f(glGetUniformLocation(bgShader.getProgramId(), "g"), (float) Math.random(), (float) Math.random(), 0.1f + (float) Math.random());
        glUniform3f(glGetUniformLocation(bgShader.getProgramId(), "b"), (float) Math.random(), (float) Math.random(), 0.1f + (float) Math.random());

        ShaderProgram shader = new ShaderProgram("simple");
        TextRenderer textRenderer = new TextRenderer("font");
        float aspect = width / (float) height;
        final Matrix mv = new Matrix();

        // scale:

        mv.m00 *= 2.8f;
        // Together with the line above, m00..m30 are scaled by 2.8 and m01..m31 by 1.8; that
        // 2.8/1.8 ratio is undone in the PlayerRenderer aspect below.
        mv.m10 *= 2.8f;
        mv.m20 *= 2.8f;
        mv.m30 *= 2.8f;
        mv.m01 *= 1.8f;
        mv.m11 *= 1.8f;
        mv.m21 *= 1.8f;
        mv.m31 *= 1.8f;
        // Radians, roughly minus ten degrees, tilting the board around the X axis.
        final float angle = -0.175f;
        // rotate around the X axis:
        final float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        final float mcos = 1.0f - cos;
        // With axis (1,0,0), the general axis-angle terms reduce to s00 = 1, s11 = s22 = cos, s12
        // = sin, s21 = -sin and all others 0.
        final float rx = 1.0f, ry = 0.0f, rz = 0.0f;
        final float s00 = mcos * rx * rx + cos;
        final float s01 = mcos * rx * ry + rz * sin;
        final float s02 = mcos * rz * rx - ry * sin;
        final float s10 = mcos * rx * ry - rz * sin;
        final float s11 = mcos * ry * ry + cos;
        final float s12 = mcos * ry * rz + rx * sin;
        final float s20 = mcos * rz * rx + ry * sin;
        final float s21 = mcos * ry * rz - rx * sin;
        final float s22 = mcos * rz * rz + cos;

        final float nm00 = mv.m00 * s00 + mv.m01 * s01 + mv.m02 * s02;
        final float nm01 = mv.m10 * s00 + mv.m11 * s01 + mv.m12 * s02;
        final float nm02 = mv.m20 * s00 + mv.m21 * s01 + mv.m22 * s02;
        final float nm03 = mv.m30 * s00 + mv.m31 * s01 + mv.m32 * s02;

        final float nm10 = mv.m00 * s10 + mv.m01 * s11 + mv.m02 * s12;
        final float nm11 = mv.m10 * s10 + mv.m11 * s11 + mv.m12 * s12;
        final float nm12 = mv.m20 * s10 + mv.m21 * s11 + mv.m22 * s12;
        final float nm13 = mv.m30 * s10 + mv.m31 * s11 + mv.m32 * s12;

        mv.m02 = mv.m00 * s20 + mv.m01 * s21 + mv.m02 * s22;
        mv.m12 = mv.m10 * s20 + mv.m11 * s21 + mv.m12 * s22;
        mv.m22 = mv.m20 * s20 + mv.m21 * s21 + mv.m22 * s22;
        mv.m32 = mv.m30 * s20 + mv.m31 * s21 + mv.m32 * s22;

        mv.m00 = nm00;
        mv.m10 = nm01;
        mv.m20 = nm02;
        mv.m30 = nm03;

        mv.m01 = nm10;
        mv.m11 = nm11;
        mv.m21 = nm12;
        mv.m31 = nm13;


        // move along eye direction:
        mv.m03 += 0.165f;
        // The -2 along z moves the scene in front of the camera, past the near plane at 1.
        mv.m13 += 0.350f;
        mv.m23 += -2.000f;

        // perspective matrix:
        final float pnear = 1.0f, pfar = 150.0f;
        // The frustum is symmetric, so view.m02 and view.m12 end up 0. For 1800x1000, aspect is
        // 1.8, so m = 2/3.6 ≈ 0.556 and n = 1.
        float leftPlane = -aspect * pnear, rightPlane = aspect * pnear;
        float bottomPlane = -1.0f * pnear, topPlane = 1.0f * pnear;
        float m = 2 * pnear / (rightPlane - leftPlane);
        float n = 2 * pnear / (topPlane - bottomPlane);
        float p = -(pfar + pnear) / (pfar - pnear);
        float q = -(2.0f * (pfar * pnear)) / (pfar - pnear);
        Matrix view = new Matrix();
        view.m00 = m;
        view.m02 = (rightPlane + leftPlane) / (rightPlane - leftPlane);

        view.m11 = n;
        view.m12 = (topPlane + bottomPlane) / (topPlane - bottomPlane);

        view.m22 = p; // -151 / 149 or  -(far + near) / (far - near)
        view.m23 = q; // -300 / 149 or -(2 * far * near) / (far - near)

        // Copies -z into w so the perspective divide happens; m33 = 0 drops the old w.
        view.m32 = -1.0f;
        view.m33 = 0.0f;

        // mv = view * mv:
        final float r00 = view.m00 * mv.m00 + view.m01 * mv.m10 + view.m02 * mv.m20 + view.m03 * mv.m30;
        final float r01 = view.m00 * mv.m01 + view.m01 * mv.m11 + view.m02 * mv.m21 + view.m03 * mv.m31;
        final float r02 = view.m00 * mv.m02 + view.m01 * mv.m12 + view.m02 * mv.m22 + view.m03 * mv.m32;
        final float r03 = view.m00 * mv.m03 + view.m01 * mv.m13 + view.m02 * mv.m23 + view.m03 * mv.m33;
        final float r10 = view.m10 * mv.m00 + view.m11 * mv.m10 + view.m12 * mv.m20 + view.m13 * mv.m30;
        final float r11 = view.m10 * mv.m01 + view.m11 * mv.m11 + view.m12 * mv.m21 + view.m13 * mv.m31;
        final float r12 = view.m10 * mv.m02 + view.m11 * mv.m12 + view.m12 * mv.m22 + view.m13 * mv.m32;
        final float r13 = view.m10 * mv.m03 + view.m11 * mv.m13 + view.m12 * mv.m23 + view.m13 * mv.m33;
        final float r20 = view.m20 * mv.m00 + view.m21 * mv.m10 + view.m22 * mv.m20 + view.m23 * mv.m30;
        final float r21 = view.m20 * mv.m01 + view.m21 * mv.m11 + view.m22 * mv.m21 + view.m23 * mv.m31;
        final float r22 = view.m20 * mv.m02 + view.m21 * mv.m12 + view.m22 * mv.m22 + view.m23 * mv.m32;
        final float r23 = view.m20 * mv.m03 + view.m21 * mv.m13 + view.m22 * mv.m23 + view.m23 * mv.m33;
        // Row 3 can be written straight into mv because each line reads only its own column and
        // overwrites that column's last entry after reading it. Rows 0-2 need the temporaries
        // above, since later lines still read them.
        mv.m30 = view.m30 * mv.m00 + view.m31 * mv.m10 + view.m32 * mv.m20 + view.m33 * mv.m30;
        mv.m31 = view.m30 * mv.m01 + view.m31 * mv.m11 + view.m32 * mv.m21 + view.m33 * mv.m31;
        mv.m32 = view.m30 * mv.m02 + view.m31 * mv.m12 + view.m32 * mv.m22 + view.m33 * mv.m32;
        mv.m33 = view.m30 * mv.m03 + view.m31 * mv.m13 + view.m32 * mv.m23 + view.m33 * mv.m33;
        mv.m00 = r00;
        mv.m01 = r01;
        mv.m02 = r02;
        mv.m03 = r03;
        mv.m10 = r10;
        mv.m11 = r11;
        mv.m12 = r12;
        mv.m13 = r13;
        mv.m20 = r20;
        mv.m21 = r21;
        mv.m22 = r22;
        mv.m23 = r23;
        // The matrix is computed once before the loop and shared by both renderers.
        MapRenderer mapRenderer = new MapRenderer(gameState, mv);
        // Divides out the 2.8 vs 1.8 axis scaling so player shapes keep the window's aspect.
        PlayerRenderer playerRenderer = new PlayerRenderer(gameState, aspect * 1.8f / 2.8f, mv);

        // full-screen quad:
        short[] bgCoords = {
                -1, -1,
                1, -1,
                1, 1,
                -1, -1,
                1, 1,
                -1, 1
        };
        // One quad buffer (two shorts per vertex at attribute 0) serves both the background and
        // the result overlay below.
        int vaoId = glGenVertexArrays();
        glBindVertexArray(vaoId);
        int vboId = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vboId);
        glBufferData(GL_ARRAY_BUFFER, bgCoords, GL_STATIC_DRAW);
        glVertexAttribPointer(0, 2, GL_SHORT, false, 0, 0L);
        glEnableVertexAttribArray(0);

        // activate backface culling:
        glEnable(GL_CULL_FACE);

        // enable transparency:
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        glEnable(GL_TEXTURE_2D);

        // game loop:
        boolean spacebar = true;

        System.out.println("Press <space> to start the game...");
        while (win.isRunning()) {

            // The flag makes sure start is called only once; calling Thread.start a second time
            // would throw IllegalThreadStateException.
            if (spacebar && win.isSpacePressed()) {
                spacebar = false;
                matchThread.start();
            }

            // Only the color buffer is cleared; no depth buffer is used here.
            glClear(GL_COLOR_BUFFER_BIT);

            // draw background:
            glUseProgram(bgShader.getProgramId());
            glBindVertexArray(vaoId);
            glDrawArrays(GL_TRIANGLES, 0, 6);

            mapRenderer.draw();

            // enable transparency:
            glEnable(GL_BLEND);

            // Each player's RGB triple sits at offsets 3*i, 3*i+1 and 3*i+2 in playerColors.
            for (int i = 0; i < 3; i++) {
                playerRenderer.draw(i, playerColors[i * 3], playerColors[i * 3 + 1], playerColors[i * 3 + 2]);
            }

            glDisable(GL_BLEND);

            // Draw HUD and remaining time:
            if (gameState.areaCounts[0] > gameState.areaCounts[1] && gameState.areaCounts[0] > gameState.areaCounts[2]) {
                // The timer takes the color of a strict leader. Any tie for first, for example
                // counts 5, 5, 3, makes it white.
                textRenderer.setColor(playerColors[0], playerColors[1], playerColors[2]);
            } else if (gameState.areaCounts[1] > gameState.areaCounts[0] && gameState.areaCounts[1] > gameState.areaCounts[2]) {
                textRenderer.setColor(playerColors[3], playerColors[4], playerColors[5]);
            } else if (gameState.areaCounts[2] > gameState.areaCounts[0] && gameState.areaCounts[2] > gameState.areaCounts[1]) {
                textRenderer.setColor(playerColors[6], playerColors[7], playerColors[8]);
            } else {
                textRenderer.setColor(1, 1, 1);
            }
            // Shows whole seconds, truncated. Before space is pressed, deadlineMillis is still 0,
            // so the full match length is shown.
            textRenderer.drawText(-0.98f, 0.69f, 0.0f, 0.24f, String.valueOf(currentMatch.getRemainingMillis() / 1000));

            for (int i = 0; i < 3; i++) {
                textRenderer.setColor(playerColors[3 * i], playerColors[3 * i + 1], playerColors[3 * i + 2]);
                // An x step of 0.653 spreads the three name and score labels across the bottom
                // edge.
                textRenderer.drawText(-0.98f + (i * 0.653f), -0.97f, 0.0f, 0.08f, currentMatch.getPlayerName(i) + ": " + gameState.areaCounts[i]);
            }

            // draw final result:
            if (currentMatch.winnerIndex != 0) {
                // winnerIndex stays 0 until the match loop ends, so the overlay only appears after
                // the final result. The quad is drawn blended with the "simple" shader.
                glEnable(GL_BLEND);
                glUseProgram(shader.getProgramId());
                glBindVertexArray(vaoId);
                glDrawArrays(GL_TRIANGLES, 0, 6);
                glDisable(GL_BLEND);
                // Positive values are the player index plus one; -1 means a draw.
                if (currentMatch.winnerIndex > 0) {
                    final int indx = currentMatch.winnerIndex - 1;
                    textRenderer.setColor(playerColors[3 * indx], playerColors[3 * indx + 1], playerColors[3 * indx + 2]);
                    textRenderer.drawCentered(-0.1f, 0.15f, -1, 0.22f, currentMatch.getPlayerName(indx));
                    textRenderer.drawText(-0.1f, -0.3f, -1, 0.4f, "WINS!");
                    textRenderer.drawCentered(0, -0.44f, 0, 0.1f, currentMatch.getPlayerTagline(indx));
                } else {
                    textRenderer.setColor(1, 1, 1);
                    textRenderer.drawCentered(0, -0.27f, -1, 0.6f, "DRAW!");
                }
            }

            win.update();
        }

        win.destroy();
    }

    /**
     * Uses a fresh random seed, so repeated calls play different levels.
     */
    public static int runOnceAndReturnTheWinner(final int timeForCompleteMatch) {
        return runOnceAndReturnTheWinner(timeForCompleteMatch, new Random().nextLong());
    }

    /**
     * Runs the match on the caller's thread with no window and blocks until it ends. The return
     * value is 1-3 for the winner or -1 for a draw. The draw flag is cleared if a later player
     * scores higher: counts 4, 4, 2 give -1, while 4, 4, 6 give 3.
     */
    public static int runOnceAndReturnTheWinner(final int timeForCompleteMatch, final long rndSeed) {
        GameState gameState = new GameState(rndSeed);
        currentMatch = new Match(timeForCompleteMatch, 1.0f, rndSeed, gameState);
        currentMatch.run();
        // return immediately after game is over:
        return currentMatch.winnerIndex;
    }

}
