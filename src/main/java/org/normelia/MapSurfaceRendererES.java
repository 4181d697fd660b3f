package org.normelia;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.normelia.objects.MapModel;
import org.normelia.objects.MapRenderContext;
import org.normelia.objects.MapSurface;
import org.normelia.projection.Projector;
import org.normelia.util.Helper;

/**
 * OpenGL ES 2.0 renderer of the map scene. It owns the shader program and the matrices; MapModel
 * fills the matrices on every frame and the drawn objects (tiles, pins, labels, tracks) read the
 * attribute and uniform handles from here.
 */
public class MapSurfaceRendererES implements IMapSurfaceRenderer {

  private static final String TAG_LOG = "MapSurfaceRendererES";

  /**
   * Field of view and clip planes: the eye stays 200 to 1400 units from the focus point and the
   * 6x6 tile grid is 1536 units wide, so 5000 reaches its far corners.
   */
  private static final float FOV_Y = 45f;
  private static final float NEAR = 10f;
  private static final float FAR = 5000f;

  /**
   * uNormalMatrix is the inverse transpose of uMVPMatrix (MapModel.drawES), so the dot product of
   * a normal transformed by it and a direction transformed by uMVPMatrix equals their dot product in
   * map space, where the light position is given. vDiffuse is that Lambert term.
   */
  private static final String VERTEX_SHADER =
          "uniform mat4 uMVPMatrix;\n"
          + "uniform mat4 uNormalMatrix;\n"
          + "uniform vec4 uLightPos;\n"
          + "attribute vec3 aPosition;\n"
          + "attribute vec2 aTextureCoord;\n"
          + "attribute vec3 aNormal;\n"
          + "varying vec2 vTextureCoord;\n"
          + "varying float vDiffuse;\n"
          + "void main() {\n"
          + "  gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n"
          + "  vTextureCoord = aTextureCoord;\n"
          + "  vec3 n = aNormal / max(length(aNormal), 0.000001);\n"
          + "  vec3 l = normalize(uLightPos.xyz - aPosition);\n"
          + "  vDiffuse = max(dot(uNormalMatrix * vec4(n, 0.0), uMVPMatrix * vec4(l, 0.0)), 0.0);\n"
          + "}\n";

  /**
   * Contrast 0 draws the plain texture (tiles without elevation or internal shader). Otherwise
   * brightness weighs the diffuse light against the plain texture (0 leaves it unlit, as for the
   * labels), then contrast spreads the colour around mid grey (1 leaves it unchanged).
   */
  private static final String FRAGMENT_SHADER =
          "precision mediump float;\n"
          + "uniform sampler2D sTexture;\n"
          + "uniform float uBrightness;\n"
          + "uniform float uContrast;\n"
          + "varying vec2 vTextureCoord;\n"
          + "varying float vDiffuse;\n"
          + "void main() {\n"
          + "  vec4 color = texture2D(sTexture, vTextureCoord);\n"
          + "  if (uContrast == 0.0) {\n"
          + "    gl_FragColor = color;\n"
          + "  } else {\n"
          + "    vec3 lit = color.rgb * mix(1.0, vDiffuse, uBrightness);\n"
          + "    gl_FragColor = vec4(clamp((lit - 0.5) * uContrast + 0.5, 0.0, 1.0), color.a);\n"
          + "  }\n"
          + "}\n";

  private final NormeLiaActivity activity;
  private final MapRenderContext renderContext;
  private final MapModel mapModel;
  private final MapSurface mapSurface;
  private final Projector projector = new Projector();

  private final float[] mVMatrix = new float[16];
  private final float[] mMMatrix = new float[16];
  private final float[] mMVPMatrix = new float[16];
  private final float[] mProjMatrix = new float[16];
  private final float[] normalMatrix = new float[16];

  private int program;
  private int muMVPMatrixHandle;
  private int normalMatrixHandle;
  private int lightPosHandle;
  private int brightnessHandle;
  private int contrastHandle;
  private int textureInputHandle;
  private int maPositionHandle;
  private int maTextureHandle;
  private int aNormalHandle;

  public MapSurfaceRendererES(NormeLiaActivity activity, MapRenderContext renderContext, MapModel mapModel) {
    this.activity = activity;
    this.renderContext = renderContext;
    this.mapModel = mapModel;
    // NormeLiaView.setRenderer asks for the surface at once, before any GL callback.
    this.mapSurface = mapModel.getMapSurface();
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    GLES20.glUseProgram(program);

    maPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
    maTextureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
    aNormalHandle = GLES20.glGetAttribLocation(program, "aNormal");
    muMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
    normalMatrixHandle = GLES20.glGetUniformLocation(program, "uNormalMatrix");
    lightPosHandle = GLES20.glGetUniformLocation(program, "uLightPos");
    brightnessHandle = GLES20.glGetUniformLocation(program, "uBrightness");
    contrastHandle = GLES20.glGetUniformLocation(program, "uContrast");
    textureInputHandle = GLES20.glGetUniformLocation(program, "sTexture");
    Helper.checkGlError("glGetUniformLocation");

    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthFunc(GLES20.GL_LEQUAL);
    // The mesh triangles alternate their winding, so both faces are drawn.
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    // Labels and pins have transparent parts.
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    // The grid is shown on tiles without a loaded bitmap and is the canvas for their tracks.
    Bitmap bitmapGrid = Helper.loadBitmap(activity, R.drawable.grid);
    renderContext.setBitmapGrid(bitmapGrid);
    renderContext.setGridTexture(Helper.glBindTextureES(bitmapGrid));
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    GLES20.glViewport(0, 0, width, height);
    Matrix.perspectiveM(mProjMatrix, 0, FOV_Y, (float) width / height, NEAR, FAR);
    projector.setCurrentView(0, 0, width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    GLES20.glUseProgram(program);
    mapModel.drawES();
  }

  private int createProgram(String vertexSource, String fragmentSource) {
    int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
    int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
    int prog = GLES20.glCreateProgram();
    GLES20.glAttachShader(prog, vertexShader);
    GLES20.glAttachShader(prog, fragmentShader);
    GLES20.glLinkProgram(prog);
    int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linkStatus, 0);
    if (linkStatus[0] != GLES20.GL_TRUE) {
      Log.e(TAG_LOG, "could not link program: " + GLES20.glGetProgramInfoLog(prog));
    }
    return prog;
  }

  private int loadShader(int shaderType, String source) {
    int shader = GLES20.glCreateShader(shaderType);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    if (compiled[0] == 0) {
      Log.e(TAG_LOG, "could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
    }
    return shader;
  }

  @Override
  public void clear() {
    mapModel.clearAll();
  }

  @Override
  public MapSurface getMapSurface() {
    return mapSurface;
  }

  @Override
  public MapModel getMapModel() {
    return mapModel;
  }

  @Override
  public Projector getProjector() {
    return projector;
  }

  public float[] getmVMatrix() {
    return mVMatrix;
  }

  public float[] getmMMatrix() {
    return mMMatrix;
  }

  public float[] getmMVPMatrix() {
    return mMVPMatrix;
  }

  public float[] getmProjMatrix() {
    return mProjMatrix;
  }

  public float[] getNormalMatrix() {
    return normalMatrix;
  }

  public int getMuMVPMatrixHandle() {
    return muMVPMatrixHandle;
  }

  public int getNormalMatrixHandle() {
    return normalMatrixHandle;
  }

  public int getLightPosHandle() {
    return lightPosHandle;
  }

  public int getBrightnessHandle() {
    return brightnessHandle;
  }

  public int getContrastHandle() {
    return contrastHandle;
  }

  public int getTextureInputHandle() {
    return textureInputHandle;
  }

  public int getMaPositionHandle() {
    return maPositionHandle;
  }

  public int getMaTextureHandle() {
    return maTextureHandle;
  }

  public int getaNormalHandle() {
    return aNormalHandle;
  }
}
