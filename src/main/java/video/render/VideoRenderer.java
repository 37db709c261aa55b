/*
 * Draws decoded video frames as a textured quad, converting planar YUV, semi-planar YUV or RGBA
 * pixels on the GPU. setVideoFormatAndColor sizes direct buffers for the chosen layout. feedFrame
 * copies each frame's planes into them and raises frameReady, and onDrawFrame uploads those
 * buffers as textures and draws with the matching shader program. onSurfaceCreated compiles the
 * three programs and creates the textures, so it must run before any draw. The format setter,
 * feedFrame and onDrawFrame share the instance lock, so a draw never sees buffers half copied or
 * half replaced.
 */
package video.render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.lorletra.propttsdk.media.MediaConfig;
import com.lorletra.propttsdk.utils.DLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer implements GLSurfaceView.Renderer
{

    /**
     * Program handles from linkProgram. A value of 0 means a shader failed to compile or the link
     * failed.
     */
    private int i420Program;
    private int nv12Program;
    private int rgbaProgram;
    /**
     * Attribute and sampler locations looked up by name in initGl; each program has its own set.
     */
    private int i420Position;
    private int i420TexCoord;
    private int i420YTexture;
    private int i420UTexture;
    private int i420VTexture;
    private int nv12YTexture;
    private int nv12UTexture;
    private int rgbaYTexture;
    private int nv12Position;
    private int nv12TexCoord;
    private int rgbaPosition;
    private int rgbaTexCoord;

    /**
     * One texture id per plane. Planar YUV uses all three, semi-planar uses Y plus the interleaved
     * chroma in uTextureIds, and RGBA uses only yTextureIds.
     */
    private int[] yTextureIds;
    private int[] uTextureIds;
    private int[] vTextureIds;

    /**
     * The framebuffer and renderbuffer are created in initGl. The framebuffer is unbound again
     * there, so draws go to the view's own surface.
     */
    private IntBuffer framebufferIds;
    private IntBuffer renderbufferIds;
    private IntBuffer renderbufferHeight;
    private IntBuffer renderbufferWidth;

    /**
     * Frame size in pixels, from which the buffer sizes and texture sizes are taken.
     */
    int videoWidth = 0;
    int videoHeight = 0;

    /**
     * Direct buffers handed to glTexImage2D. They are null until setVideoFormatAndColor runs, and
     * each call to it replaces them. For RGBA, yBuffer alone holds every channel.
     */
    private ByteBuffer yBuffer = null;
    private ByteBuffer uBuffer = null;
    private ByteBuffer vBuffer = null;

    /**
     * In degrees, applied about the screen's z axis in setMvpMatrix.
     */
    private int videoRotation = 0;

    /**
     * Set by feedFrame once a full frame is copied, and cleared by onSurfaceChanged and
     * resetFrameReady. While it is false, onDrawFrame only clears to black.
     */
    boolean frameReady = false;

    // YUV420: planar I420, RGB8888: RGBA, anything else: semi-planar
    int colorFormat = MediaConfig.YUV420;

    /**
     * Four vertices of five floats each, x y z then s t, covering the whole clip square. t is 0 at
     * the top edge (y = 1), so the first row of a frame lands at the top.
     */
    private final float[] vertexData = { 0.0f - 1.0f, 0.0f + 1.0f, 0.0f, 0.0f, 0.0f, 0.0f - 1.0f, 0.0f - 1.0f, 0.0f, 0.0f, 1.0f, 0.0f + 1.0f, 0.0f - 1.0f, 0.0f, 1.0f, 1.0f, 0.0f + 1.0f,
            0.0f + 1.0f, 0.0f, 1.0f, 0.0f

    };

    /**
     * Two triangles, 0-1-2 and 0-2-3, which together cover the quad.
     */
    private final short[] indexData = { 0, 1, 2, 0, 2, 3 };

    /**
     * Bytes in the first plane: width*height for YUV, or width*height*4 for RGBA.
     */
    int ySize = 0x0;

    /**
     * A quarter of ySize, one chroma byte per 2×2 block of pixels. For example, 640×480 gives
     * 307200 luma bytes and 76800 per chroma plane.
     */
    int chromaSize = 0x0;

    /**
     * Scratch arrays for chroma copied out of the frame before it goes into the direct buffers.
     * They are allocated together with the buffers.
     */
    byte[] yBytes = null;
    byte[] uBytes = null;
    byte[] vBytes = null;

    /**
     * Reused for each draw; glUniformMatrix4fv reads its direct buffer.
     */
    private Matrix4f mvpMatrix = new Matrix4f();

    // 0x1020 for any profile whose codec nibble is not 0x2000 or 0x3000
    int videoCodec = 0x1020;

    /**
     * GL needs native byte order to read the floats; each float takes 4 bytes.
     */
    private FloatBuffer vertexBuffer = ByteBuffer.allocateDirect( vertexData.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
    private ShortBuffer indexBuffer;

    public VideoRenderer()
    {
        // put moves the position to the end, so both buffers are rewound for GL to read from the
        // first element.
        vertexBuffer.put( vertexData ).position( 0 );
        indexBuffer = ByteBuffer.allocateDirect( indexData.length * 2 ).order( ByteOrder.nativeOrder() ).asShortBuffer();
        indexBuffer.put( indexData ).position( 0 );
    }

    /**
     * Compiles both stages, links them and returns the program. It returns 0 as soon as a compile,
     * the program creation or the link fails. After a successful link the shaders are only flagged
     * for deletion, and GL frees them when the program is deleted.
     */
    private static int linkProgram( String vertexSource, String fragmentSource )
    {
        final int[] linkStatus = new int[1];

        int vertexShader = compileShader( GLES20.GL_VERTEX_SHADER, vertexSource );
        if (vertexShader == 0)
        {
            GLES20.glDeleteShader( vertexShader );
            return 0;
        }
        int fragmentShader = compileShader( GLES20.GL_FRAGMENT_SHADER, fragmentSource );
        if (fragmentShader == 0)
        {
            GLES20.glDeleteShader( fragmentShader );
            return 0;
        }
        int programHandle = GLES20.glCreateProgram();

        if (programHandle == 0)
        {
            GLES20.glDeleteProgram( programHandle );
            return 0;
        }

        GLES20.glAttachShader( programHandle, vertexShader );
        GLES20.glAttachShader( programHandle, fragmentShader );
        GLES20.glLinkProgram( programHandle );

        GLES20.glGetProgramiv( programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0 );
        if (linkStatus[0] == 0)
        {
            GLES20.glDeleteProgram( programHandle );
            return 0;
        }

        GLES20.glDeleteShader( vertexShader );
        GLES20.glDeleteShader( fragmentShader );
        return programHandle;
    }

    /**
     * Runs from onSurfaceCreated on the GL thread, because every handle it makes belongs to that
     * EGL context. The renderbuffer takes whatever videoWidth and videoHeight hold at that moment,
     * which is 0 by 0 if setVideoFormatAndColor has not run yet.
     */
    private void initGl()
    {
        String vShader = vertexShader();
        String i420fShader = i420FragmentShader();
        String nv12fShader = nv12FragmentShader();
        String rgbafShader = rgbaFragmentShader();

        framebufferIds = IntBuffer.allocate( 1 );
        renderbufferIds = IntBuffer.allocate( 1 );

        {
            GLES20.glEnable( GLES20.GL_TEXTURE_2D );

            GLES20.glGenFramebuffers( 1, framebufferIds );
            GLES20.glGenRenderbuffers( 1, renderbufferIds );

            GLES20.glActiveTexture( GLES20.GL_ACTIVE_TEXTURE );
            GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, framebufferIds.get( 0 ) );

            GLES20.glClear( GLES20.GL_NONE );

            GLES20.glBindRenderbuffer( GLES20.GL_RENDERBUFFER, renderbufferIds.get( 0 ) );
            GLES20.glRenderbufferStorage( GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, videoWidth, videoHeight );

            renderbufferWidth = IntBuffer.allocate( 1 );
            renderbufferHeight = IntBuffer.allocate( 1 );

            GLES20.glGetRenderbufferParameteriv( GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_WIDTH, renderbufferWidth );
            GLES20.glGetRenderbufferParameteriv( GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_HEIGHT, renderbufferHeight );

            GLES20.glFramebufferRenderbuffer( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, renderbufferIds.get( 0 ) );

            GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, GLES20.GL_NONE );
        }

        GLES20.glClear( GLES20.GL_NONE );

        {
            // All three programs share one vertex shader, so every attribute and uniform name
            // looked up below must match those shader strings exactly.
            i420Program = linkProgram( vShader, i420fShader );

            nv12Program = linkProgram( vShader, nv12fShader );

            rgbaProgram = linkProgram( vShader, rgbafShader );

            // i420
            i420Position = GLES20.glGetAttribLocation( i420Program, "a_position" );
            i420TexCoord = GLES20.glGetAttribLocation( i420Program, "a_texCoord" );
            // nv12
            nv12Position = GLES20.glGetAttribLocation( nv12Program, "a_position" );
            nv12TexCoord = GLES20.glGetAttribLocation( nv12Program, "a_texCoord" );
            // rgba
            rgbaPosition = GLES20.glGetAttribLocation( rgbaProgram, "a_position" );
            rgbaTexCoord = GLES20.glGetAttribLocation( rgbaProgram, "a_texCoord" );
            // mvpMatrix
            i420MvpMatrix = GLES20.glGetUniformLocation( i420Program, "u_mvpMatrix" );
            nv12MvpMatrix = GLES20.glGetUniformLocation( nv12Program, "u_mvpMatrix" );
            rgbaMvpMatrix = GLES20.glGetUniformLocation( rgbaProgram, "u_mvpMatrix" );
        }

        {
            GLES20.glEnable( GLES20.GL_TEXTURE_2D );

            // Sampler uniform for the first plane. The RGBA program reads all four channels from
            // it.
            i420YTexture = GLES20.glGetUniformLocation( i420Program, "y_texture" );
            nv12YTexture = GLES20.glGetUniformLocation( nv12Program, "y_texture" );
            rgbaYTexture = GLES20.glGetUniformLocation( rgbaProgram, "y_texture" );

            // Only the texture names are made here; glTexImage2D allocates their storage on every
            // draw.
            yTextureIds = new int[1];
            GLES20.glGenTextures( 1, yTextureIds, 0 );
        }

        {
            GLES20.glEnable( GLES20.GL_TEXTURE_2D );

            i420UTexture = GLES20.glGetUniformLocation( i420Program, "u_texture" );
            nv12UTexture = GLES20.glGetUniformLocation( nv12Program, "u_texture" );

            uTextureIds = new int[1];
            GLES20.glGenTextures( 1, uTextureIds, 0 );
        }

        {
            GLES20.glEnable( GLES20.GL_TEXTURE_2D );

            // Only the planar program samples a third plane, so only it has a v_texture location.
            i420VTexture = GLES20.glGetUniformLocation( i420Program, "v_texture" );

            vTextureIds = new int[1];
            GLES20.glGenTextures( 1, vTextureIds, 0 );
        }

        // Opaque black, shown before the first frame and wherever the quad does not cover.
        GLES20.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
    }

    /**
     * Reports the layout last set; setVideoFormat leaves it unchanged.
     */
    public int getColorFormat()
    {
        return colorFormat;
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }

    public int getVideoRotation()
    {
        return videoRotation;
    }

    public int getVideoWidth()
    {
        return videoWidth;
    }

    /**
     * Called by GLSurfaceView on its render thread. Holding the lock means feedFrame cannot
     * overwrite a buffer, and setVideoFormatAndColor cannot replace one, while it is being
     * uploaded.
     */
    @Override
    public synchronized void onDrawFrame( GL10 gl )
    {
        gl.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
        gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );

        if (frameReady)
        {
            // RGB8888 takes the RGBA path, whatever the profile's codec nibble is.
            if (colorFormat == MediaConfig.RGB8888)
            {
                // The null check covers a draw that happens before any format has been set.
                if (frameReady && yBuffer != null)
                {
                    GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
                    GLES20.glUseProgram( rgbaProgram );

                    // Each vertex is 20 bytes (five floats). Position 0 feeds x y z, and position
                    // 3 skips to s t within the same stride.
                    vertexBuffer.position( 0 );
                    GLES20.glVertexAttribPointer( rgbaPosition, 3, GLES20.GL_FLOAT, false, 20, vertexBuffer );

                    vertexBuffer.position( 3 );
                    GLES20.glVertexAttribPointer( rgbaTexCoord, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer );

                    GLES20.glEnableVertexAttribArray( rgbaPosition );
                    GLES20.glEnableVertexAttribArray( rgbaTexCoord );

                    setMvpMatrix( rgbaMvpMatrix, videoWidth, videoHeight, videoRotation );

                    GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, yTextureIds[0] );
                    // The whole frame is uploaded again on each draw: width*height*4 bytes read
                    // from yBuffer's position 0.
                    GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, videoWidth, videoHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, yBuffer );
                    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
                    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

                    GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                    GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

                    // Points the sampler at texture unit 0, where the frame was just bound.
                    GLES20.glUniform1i( rgbaYTexture, 0 );
                }
            }
            else
            {
                if (frameReady && yBuffer != null)
                {
                    // Planar layout: Y at full size on unit 0, V on unit 2 and U on unit 1, both
                    // at half width and half height, for example 320×240 for 640×480. Odd sizes
                    // round down when halved.
                    if (colorFormat == MediaConfig.YUV420)
                    {
                        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
                        GLES20.glUseProgram( i420Program );
                        vertexBuffer.position( 0 );
                        GLES20.glVertexAttribPointer( i420Position, 3, GLES20.GL_FLOAT, false, 20, vertexBuffer );
                        vertexBuffer.position( 3 );
                        GLES20.glVertexAttribPointer( i420TexCoord, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer );
                        GLES20.glEnableVertexAttribArray( i420Position );
                        GLES20.glEnableVertexAttribArray( i420TexCoord );

                        setMvpMatrix( i420MvpMatrix, videoWidth, videoHeight, videoRotation );

                        {
                            // Luminance textures take one byte per texel, which the shader reads
                            // through .r.
                            GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
                            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, yTextureIds[0] );
                            GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, videoWidth, videoHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuffer );
                            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
                            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

                            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

                            GLES20.glUniform1i( i420YTexture, 0 );
                        }

                        {
                            GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
                            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, vTextureIds[0] );
                            GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, videoWidth / 2, videoHeight / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, vBuffer );
                            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
                            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

                            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

                            GLES20.glUniform1i( i420VTexture, 2 );

                        }

                        {
                            GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
                            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, uTextureIds[0] );
                            GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, videoWidth / 2, videoHeight / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, uBuffer );
                            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
                            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

                            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

                            GLES20.glUniform1i( i420UTexture, 1 );
                        }
                    }
                    else
                    {
                        // Semi-planar layout: the Y plane as in the planar path, then one chroma
                        // texture whose texels each hold two interleaved bytes.
                        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
                        GLES20.glUseProgram( nv12Program );

                        vertexBuffer.position( 0 );
                        GLES20.glVertexAttribPointer( nv12Position, 3, GLES20.GL_FLOAT, false, 20, vertexBuffer );
                        vertexBuffer.position( 3 );
                        GLES20.glVertexAttribPointer( nv12TexCoord, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer );

                        GLES20.glEnableVertexAttribArray( nv12Position );
                        GLES20.glEnableVertexAttribArray( nv12TexCoord );

                        setMvpMatrix( nv12MvpMatrix, videoWidth, videoHeight, videoRotation );

                        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
                        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, yTextureIds[0] );
                        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, videoWidth, videoHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuffer );
                        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
                        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

                        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

                        GLES20.glUniform1i( nv12YTexture, 0 );

                        GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
                        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, uTextureIds[0] );
                        // LUMINANCE_ALPHA builds each half-size texel from two bytes. The first
                        // byte lands in .r and the second in .a, which is how the shader separates
                        // U from V.
                        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, videoWidth / 2, videoHeight / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, uBuffer );
                        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
                        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

                        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

                        GLES20.glUniform1i( nv12UTexture, 1 );
                    }
                }
            }

            // Draws the six indices with whichever program was bound above.
            GLES20.glDrawElements( GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer );
        }
    }

    /**
     * The viewport always spans the whole surface. frameReady is cleared so that only black is
     * drawn until feedFrame delivers another frame.
     */
    @SuppressWarnings ( "unused" )
    @Override
    public void onSurfaceChanged( GL10 unused, int width, int height )
    {
        DLog.log( "OpenGRenderer", "onSurfaceChanged" );

        GLES20.glActiveTexture( GLES20.GL_ACTIVE_TEXTURE );
        GLES20.glViewport( 0, 0, width, height );
        frameReady = false;
    }

    /**
     * Called when the surface is created and again whenever the EGL context is recreated, so
     * initGl builds programs and textures afresh each time.
     */
    @SuppressWarnings ( "unused" )
    @Override
    public void onSurfaceCreated( GL10 unused, EGLConfig config )
    {
        DLog.log( "OpenGRenderer", "onSurfaceCreated" );

        initGl();
    }

    /**
     * Multiplies each position by u_mvpMatrix and passes the texture coordinate through unchanged.
     */
    private String vertexShader()
    {
        return "attribute vec4 a_position;" + "attribute vec2 a_texCoord;" + "varying vec2 v_texCoord;" + "uniform mat4 u_mvpMatrix;" + "void main()" + "{" + "gl_Position = u_mvpMatrix * a_position;" + "v_texCoord = a_texCoord;" + "}";
    }

    /**
     * Outputs the sampled RGBA texel as it is.
     */
    private String rgbaFragmentShader()
    {
        return "precision mediump float;\n" + "varying vec2 v_texCoord;\n" + "uniform sampler2D y_texture;\n" + "void main()" + "{" + "gl_FragColor = vec4(texture2D(y_texture, v_texCoord).rgba);" + "}";
    }

    /**
     * Subtracts 0.0627 from Y and scales it by 1.1643, then centres U (.r) and V (.a) on 0.5. It
     * multiplies that row vector by the column-built matrix, giving r = y + 1.2802v, g = y -
     * 0.214821u - 0.380589v and b = y + 2.127982u.
     */
    private String nv12FragmentShader()
    {
        return "precision mediump float;\n" + "varying vec2 v_texCoord;\n" + "uniform sampler2D y_texture;\n" + "uniform sampler2D u_texture;" + "const mat3 yuv2rgb = mat3(1, 0, 1.2802,1, -0.214821, -0.380589,1, 2.127982, 0);" + "void main()" + "{"
                + "vec3 yuv = vec3(1.1643 * (texture2D(y_texture, v_texCoord).r - 0.0627)," + "texture2D(u_texture, v_texCoord).r - 0.5," + "texture2D(u_texture, v_texCoord).a - 0.5);\n" + "vec3 rgb = yuv * yuv2rgb;\n" + "gl_FragColor = vec4(rgb, 1.0);\n" + "}";
    }

    /**
     * Reads Y, U and V from the .r channel of three textures and applies an offset and scale to Y.
     * It centres U and V on 0.5 and mixes them into r, g and b with fixed coefficients.
     */
    private String i420FragmentShader()
    {
        return "#ifdef GL_ES\n" + "precision highp float;\n" + "#endif\n" + "varying vec2 v_texCoord;" + "uniform sampler2D s_texture;" + "uniform sampler2D y_texture;" + "uniform sampler2D u_texture;" + "uniform sampler2D v_texture;"

        + "void main()" + "{" + "float nx,ny,r,g,b,y,u,v;" + "nx=v_texCoord.x;" + "ny=v_texCoord.y;"

        + "y=texture2D(y_texture,v_texCoord).r;" + "u=texture2D(u_texture,v_texCoord).r;" + "v=texture2D(v_texture,v_texCoord).r;"

        + "y=1.1643*(y-0.0625);" + "u=u-0.5;" + "v=v-0.5;"

        + "r=y+1.5958*v;" + "g=y-0.39173*u-0.81290*v;" + "b=y+2.017*u;"

        + "gl_FragColor = vec4(r,g,b,1.0);" + "}";
    }

    /**
     * Returns 0 when shader creation or compilation fails. A shader that fails to compile is
     * deleted first.
     */
    private static int compileShader( int shaderType, String source )
    {
        int shader = GLES20.glCreateShader( shaderType );
        final int[] compileStatus = new int[1];
        if (shader != 0)
        {
            GLES20.glShaderSource( shader, source );
            GLES20.glCompileShader( shader );

            GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0 );
            if (compileStatus[0] == 0)
            {
                GLES20.glDeleteShader( shader );
                return 0;
            }
        }
        return shader;
    }

    /**
     * Keeps the current colour layout and rebuilds the buffers for the new size.
     */
    public void setVideoFormat( int mediaProfileID, int videoRotation, int videoWidth, int videoHeight )
    {
        setVideoFormatAndColor( mediaProfileID, videoRotation, videoWidth, videoHeight, colorFormat );
    }

    /**
     * Locations of u_mvpMatrix in each program, looked up in initGl.
     */
    private int i420MvpMatrix;
    private int nv12MvpMatrix;
    private int rgbaMvpMatrix;

    /**
     * Must run before feedFrame, because it allocates the buffers feedFrame fills. Each call
     * replaces them under the renderer's lock.
     */
    public synchronized void setVideoFormatAndColor( int mediaProfileID, int videoRotation, int videoWidth, int videoHeight, int colorFormat )
    {
        this.videoRotation = videoRotation;
        // the codec type sits in the top nibble of the low 16 bits of the profile id
        int codecType = mediaProfileID & 0xf000;
        // Only the codec nibble matters. Profile 0x2105 masks to 0x2000 and maps to 0x2020, while
        // 0x4105 masks to 0x4000 and falls back.
        if (codecType == 0x2000)
        {
            videoCodec = 0x2020;
        }
        else if (codecType == 0x3000)
        {
            videoCodec = 0x3020;
        }
        else
        {
            videoCodec = 0x1020;
        }
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        DLog.log( "OpenGRenderer", "setVideoChanged mediaProfileID : " + mediaProfileID + " videoWidth : " + videoWidth + " videoHeight : " + videoHeight + " videoCodec : " + videoCodec );

        this.colorFormat = colorFormat;
        DLog.log( "OpenGRenderer", "#Video setVideoChanged videoCodec : " + videoCodec + " videoRotation : " + this.videoRotation + " videoWidth : " + videoWidth + " videoHeight : " + videoHeight + " colorFormat : " + colorFormat );

        // Planar: Y, U and V each get their own buffer. A 640×480 frame needs 307200 + 76800 +
        // 76800 = 460800 bytes.
        if (this.colorFormat == MediaConfig.YUV420)
        {
            ySize = videoWidth * videoHeight;
            chromaSize = ySize / 4;
            yBuffer = ByteBuffer.allocateDirect( ySize );
            uBuffer = ByteBuffer.allocateDirect( chromaSize );
            vBuffer = ByteBuffer.allocateDirect( chromaSize );
            yBuffer.clear();
            uBuffer.clear();
            vBuffer.clear();
            uBytes = new byte[chromaSize];
            vBytes = new byte[chromaSize];
        }
        else if (this.colorFormat == MediaConfig.RGB8888)
        {
            // RGBA: 4 bytes per pixel in one buffer, 1228800 bytes for 640×480. uBuffer and
            // vBuffer keep whatever an earlier call left in them.
            ySize = videoWidth * videoHeight * 4;
            yBuffer = ByteBuffer.allocateDirect( ySize );
            yBuffer.clear();
            yBuffer.position( 0 );
        }
        else
        {
            // Semi-planar: Y plus one chroma buffer of twice chromaSize, holding U and V
            // interleaved, for example 153600 bytes for 640×480.
            ySize = videoWidth * videoHeight;
            chromaSize = ySize / 4;
            yBuffer = ByteBuffer.allocateDirect( ySize );
            uBuffer = ByteBuffer.allocateDirect( chromaSize * 2 );
            yBuffer.clear();
            uBuffer.clear();
            yBytes = new byte[ySize];
            uBytes = new byte[chromaSize * 2];
        }
    }

    /**
     * frame holds the planes back to back in the layout set by setVideoFormatAndColor, which must
     * have run first. After each copy the position is reset to 0, so the next frame overwrites
     * from the start and GL reads from the first byte.
     */
    public synchronized void feedFrame( byte[] frame, int length )
    {
        if (colorFormat == MediaConfig.YUV420)
        {
            // Frames shorter than the three planes are dropped without raising frameReady. The
            // flag is raised before the copy, but the lock keeps that hidden from onDrawFrame.
            if (length >= ySize + chromaSize + chromaSize)
            {
                frameReady = true;
                yBuffer.put( frame, 0, ySize );
                yBuffer.position( 0 );
                System.arraycopy( frame, ySize, uBytes, 0, chromaSize );
                uBuffer.put( uBytes );
                uBuffer.position( 0 );
                System.arraycopy( frame, ySize + chromaSize, vBytes, 0, chromaSize );
                vBuffer.put( vBytes );
                vBuffer.position( 0 );
            }
        }
        else if (colorFormat == MediaConfig.RGB8888)
        {
            // There is no size check here. length must not exceed ySize, or put throws
            // BufferOverflowException, and a shorter frame leaves the previous frame's tail in
            // place.
            yBuffer.put( frame, 0, length );
            yBuffer.position( 0 );
            frameReady = true;
        }
        else
        {
            // Uses the same length test as the planar path, because two quarter-size planes total
            // the same bytes as the interleaved chroma block.
            if (length >= ySize + chromaSize + chromaSize)
            {
                frameReady = true;
                yBuffer.put( frame, 0, ySize );
                yBuffer.position( 0 );
                System.arraycopy( frame, ySize, uBytes, 0, chromaSize * 2 );
                uBuffer.put( uBytes );
                uBuffer.position( 0 );
            }
        }
    }

    /**
     * Builds fresh matrices on each call. With near and far both 1 the frustum depth is 0, so
     * perspective leaves pMatrix as the identity and only the translate and rotation count. For 90
     * degrees the uploaded matrix maps vertex (-1, 1) to (1, 1), turning the frame a quarter turn
     * clockwise. The translate gives every vertex z -1 with w 1.
     */
    private void setMvpMatrix( int mvpMatrixHandle, int width, int height, float videoRotation )
    {
        Matrix4f pMatrix = new Matrix4f();
        Matrix4f mvMatrix = new Matrix4f();
        pMatrix.loadIdentity();
        pMatrix.perspective( 1.0f, (float) width / (float) height, 1.0f, 1.0f );
        mvMatrix.loadIdentity();
        mvMatrix.translate( 0, 0, -1f );
        mvMatrix.rotate( videoRotation, 0, 0, 0.1f );
        mvpMatrix.multiply( mvMatrix.getMatrix(), pMatrix.getMatrix() );
        GLES20.glUniformMatrix4fv( mvpMatrixHandle, 1, false, mvpMatrix.getBuffer() );
    }

    /**
     * Not synchronized. It only clears the flag, so the next onDrawFrame shows black until
     * feedFrame supplies another frame.
     */
    public void resetFrameReady()
    {
        frameReady = false;
    }
}
