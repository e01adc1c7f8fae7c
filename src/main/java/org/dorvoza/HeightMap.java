/*
 * Turns a grayscale image into a terrain grid. The image is loaded at one byte per pixel and
 * sampled on a coarser grid set by a power-of-two divisor; each sample becomes a point whose x and
 * z run evenly from 0 to the given sizes and whose y is the brightness scaled from 0 to hScale.
 * generateMapData builds the map grid, and every export method reads it, each allocating a new
 * off-heap buffer that holds either separate triangles, two per cell, or shared vertices with
 * strip indices. setDivisor replaces the grid with an empty one, so generateMapData must follow
 * it. The image bytes live until cleanUp, and exported buffers are the caller's to free.
 */
package org.dorvoza;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.joml.Vector3f;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class HeightMap {

    /**
     * Image size in pixels, while width and height below count grid points after division.
     */
    private int orgHeight;
    private int orgWidth;

    private int width;
    private int height;
    private int divisor;

    private float sizeX;
    private float sizeZ;
    private float hScale;

    private ByteBuffer orgData;
    /**
     * Indexed as map[z][x], so the row index runs along z.
     */
    private Vector3f[][] map;

    public HeightMap(String imgPath, int dv, float sx, float sy, float hs) throws FileNotFoundException{

        try(MemoryStack stack = MemoryStack.stackPush()){
            IntBuffer wBuffer = stack.mallocInt(1);
            IntBuffer hBuffer = stack.mallocInt(1);
            IntBuffer chBuffer = stack.mallocInt(1);

            // force to load as 1 channel
            orgData = STBImage.stbi_load(imgPath, wBuffer, hBuffer, chBuffer, 1);
            if(orgData == null){
                throw new FileNotFoundException("File not found!");
            }
            orgWidth = wBuffer.get(0);
            orgHeight = hBuffer.get(0);

            // Order matters: setDivisor needs the image size read above, and generateMapData needs
            // all three setters to have run.
            setDivisor(dv);
            setHeightScale(hs);
            setSize(sx, sy);

            generateMapData();
        }catch(IllegalStateException e){
            // A setter refused its value, so no object is returned whose cleanUp would free this.
            MemoryUtil.memFree(orgData);
            throw e;
        }
    }

    /**
     * Writes one cell as triangles TL BL BR and TL BR TR, 18 floats; TL is map[z][x], the corner
     * with the smaller x and z, and this winding gives both triangles an upward (+y) normal.
     */
    private void put2FacesToBuffer(FloatBuffer buffer, int x, int z){
        Vector3f vecTL = map[z][x];
        Vector3f vecBL = map[z + 1][x];
        Vector3f vecBR = map[z + 1][x + 1];
        Vector3f vecTR = map[z][x + 1];

        buffer.put(vecTL.x).put(vecTL.y).put(vecTL.z)
                .put(vecBL.x).put(vecBL.y).put(vecBL.z)
                .put(vecBR.x).put(vecBR.y).put(vecBR.z)

                .put(vecTL.x).put(vecTL.y).put(vecTL.z)
                .put(vecBR.x).put(vecBR.y).put(vecBR.z)
                .put(vecTR.x).put(vecTR.y).put(vecTR.z);
    }

    /**
     * Divides x and z by the terrain size, so texture coordinates run from 0 to 1 across the whole
     * grid, in the same vertex order as put2FacesToBuffer.
     */
    private void putTriTCoordsToBuffer(FloatBuffer buffer, int x, int z){
        Vector3f vecTL = map[z][x];
        Vector3f vecBL = map[z + 1][x];
        Vector3f vecBR = map[z + 1][x + 1];
        Vector3f vecTR = map[z][x + 1];

        buffer.put(vecTL.x / sizeX).put(vecTL.z / sizeZ) // TL
                .put(vecBL.x / sizeX).put(vecBL.z / sizeZ) // BL
                .put(vecBR.x / sizeX).put(vecBR.z / sizeZ) // BR
                .put(vecTL.x / sizeX).put(vecTL.z / sizeZ) // TL
                .put(vecBR.x / sizeX).put(vecBR.z / sizeZ) // BR
                .put(vecTR.x / sizeX).put(vecTR.z / sizeZ); // TR
    }

    /**
     * Uses the same edges as the triangle winding, so a flat cell gives (0, dx * dz, 0), which
     * normalizes to (0, 1, 0); each normal is repeated for its triangle's three vertices.
     */
    private void putTriNormalsToBuffer(FloatBuffer buffer, int x, int z){
        Vector3f vecTL = map[z][x];
        Vector3f vecBL = map[z + 1][x];
        Vector3f vecBR = map[z + 1][x + 1];
        Vector3f vecTR = map[z][x + 1];

        Vector3f blToTL = new Vector3f();
        Vector3f blToBR = new Vector3f();
        Vector3f trToTL = new Vector3f();
        Vector3f trToBR = new Vector3f();

        vecTL.sub(vecBL, blToTL);
        vecBR.sub(vecBL, blToBR);

        vecTL.sub(vecTR, trToTL);
        vecBR.sub(vecTR, trToBR);

        Vector3f normal1 = new Vector3f();
        Vector3f normal2 = new Vector3f();
        blToBR.cross(blToTL, normal1);
        trToTL.cross(trToBR, normal2);

        normal1.normalize();
        normal2.normalize();

        buffer.put(normal1.x).put(normal1.y).put(normal1.z)
                .put(normal1.x).put(normal1.y).put(normal1.z)
                .put(normal1.x).put(normal1.y).put(normal1.z)

                .put(normal2.x).put(normal2.y).put(normal2.z)
                .put(normal2.x).put(normal2.y).put(normal2.z)
                .put(normal2.x).put(normal2.y).put(normal2.z);
    }

    public HeightMap setDivisor(int exp){
        // Example: exp 2 gives divisor 4, and a 256 by 200 image then yields a 64 by 50 grid.
        int tmpDivisor = (1 << exp);
        if( exp < 0 || tmpDivisor > orgHeight || tmpDivisor > orgWidth){
            throw new IllegalStateException("Exp invalid, exp must be <0, 2^exp <= height & width");
        }
        divisor = tmpDivisor;
        width = orgWidth / divisor;
        height = orgHeight / divisor;
        map = new Vector3f[height][width];
        return this;
    }

    public HeightMap setSize(float sx, float sy){
        if(sx <= 0.f || sy <= 0.f){
            throw new IllegalStateException("sizeX, sizeY must > 0!");
        }
        sizeX = sx;
        sizeZ = sy;
        return this;
    }

    public HeightMap setHeightScale(float hs){
        hScale = hs;
        return this;
    }

    public void generateMapData(){
        // Spacing of grid points in world units, so the first point sits at 0 and the last at
        // sizeX: sizeX 100 and width 51 give 2.
        float xUnitSize = sizeX / (width - 1);
        float zUnitSize = sizeZ / (height - 1);

        // Equals (orgWidth - 1) / (width - 1): 256 pixels and 64 points give 255 / 63, about 4.05,
        // so samples run from pixel 0 to about pixel 255; the int cast takes the pixel at or left
        // of each fractional position.
        float xUnitPixels = ((orgWidth - width) / (width - 1.f)) + 1.f;
        float zUnitPixels = ((orgHeight - height) / (height - 1.f)) + 1.f;

        float countZPixels = 0.f;
        float countZSize = 0.f;

        for(int z = 0; z < height; ++z){
            float countXPixels = 0.f;
            float countXSize = 0.f;
            // Row start in the single-channel image, whose row stride is orgWidth bytes.
            int bufferFirstIndex = ((int)countZPixels) * orgWidth;

            for(int x = 0; x < width; ++x){
                Vector3f point = new Vector3f();
                int bufferIndex = bufferFirstIndex + (int)countXPixels;
                point.x = countXSize;
                // Masking reads the byte as unsigned, so 255 maps to hScale and 0 to 0.
                point.y = (orgData.get(bufferIndex) & 0xFF) / 255.f * hScale;
                point.z = countZSize;

                countXPixels += xUnitPixels;
                countXSize += xUnitSize;

                map[z][x] = point;
            }

            countZPixels += zUnitPixels;
            countZSize += zUnitSize;
        }
    }

    /**
     * Returns flat triangle coords.
     * @return A FloatBuffer.
     */
    public FloatBuffer getTriangles(){
        int numXm1 = width - 1;
        int numZm1 = height - 1;
        // 18 floats per cell: two triangles of three vertices with three floats each.
        FloatBuffer triangles = MemoryUtil.memAllocFloat(numXm1 * numZm1 * 18);
        for(int z = 0; z < numZm1; ++z){
            for(int x = 0; x < numXm1; ++x){
                put2FacesToBuffer(triangles, x, z);
            }
        }
        triangles.flip();
        return triangles;
    }

    public FloatBuffer getTriangleNormals(){
        int numXm1 = width - 1;
        int numZm1 = height - 1;
        FloatBuffer normals = MemoryUtil.memAllocFloat(numXm1 * numZm1 * 18);
        for(int z = 0; z < numZm1; ++z){
            for(int x = 0; x < numXm1; ++x){
                putTriNormalsToBuffer(normals, x, z);
            }
        }
        normals.flip();
        return normals;
    }

    /**
     * Ordered as TL BL BR | TL BR TR.
     * @return A flipped float buffer.
     */
    public FloatBuffer getTriangleTCoords(){
        int numXm1 = width - 1;
        int numZm1 = height - 1;
        // 12 floats per cell: two triangles of three vertices with two texture floats each.
        FloatBuffer tCoords = MemoryUtil.memAllocFloat(numXm1 * numZm1 * 12);
        for(int z = 0; z < numZm1; ++z){
            for(int x = 0; x < numXm1; ++x){
                putTriTCoordsToBuffer(tCoords, x, z);
            }
        }
        tCoords.flip();
        return tCoords;
    }

    public FloatBuffer getVTCoords(){
        // Points are written row by row, so entry z * width + x matches getVCoords and the strip
        // indices.
        FloatBuffer tCoords = MemoryUtil.memAllocFloat(width * height * 2);
        for(int z = 0; z < height; ++z){
            for(int x = 0; x < width; ++x){
                Vector3f point = map[z][x];
                tCoords.put(point.x / sizeX).put(point.z / sizeZ);
            }
        }
        tCoords.flip();
        return tCoords;
    }

    public FloatBuffer getVCoords(){
        FloatBuffer vCoords = MemoryUtil.memAllocFloat(width * height * 3);
        for(int z = 0; z < height; ++z){
            for(int x = 0; x < width; ++x){
                Vector3f point = map[z][x];
                vCoords.put(point.x).put(point.y).put(point.z);
            }
        }
        vCoords.flip();
        return vCoords;
    }

    public FloatBuffer getVNormals(){
        FloatBuffer vNormals = MemoryUtil.memAllocFloat(width * height * 3);
        // Twice the spacing, because the difference below spans one neighbour on each side.
        float dx = 2.f * sizeX / (width - 1);
        float dz = 2.f * sizeZ / (height - 1);
        for(int z = 0; z < height; ++z){
            for(int x = 0; x < width; ++x){
                Vector3f center = map[z][x];

                int topZ = z - 1;
                int botZ = z + 1;
                int leftX = x - 1;
                int rightX = x + 1;

                // A neighbour off the grid's edge is replaced by the centre height.
                float topY = topZ < 0 ? center.y : map[topZ][x].y;
                float botY = botZ == height ? center.y : map[botZ][x].y;
                float rightY = rightX == width ? center.y : map[z][rightX].y;
                float leftY = leftX < 0 ? center.y : map[z][leftX].y;

                // Example: if height rises by one per unit along x, leftY - rightY over dx is -1,
                // giving (-1, 1, 0) before normalizing, tilted away from the rise.
                Vector3f normal = new Vector3f((leftY - rightY) / dx, 1.f, (topY - botY) / dz);
                normal.normalize();
                vNormals.put(normal.x).put(normal.y).put(normal.z);
            }
        }
        vNormals.flip();
        return vNormals;
    }

    public ShortBuffer getShortVIndices(){
        int numZm1 = height - 1;
        // One past the last vertex index, so no real vertex uses it; it separates one row strip
        // from the next.
        short restartIndex = (short) (width * height);
        // Each row pair takes two indices per column plus one restart: width 3, height 3 gives
        // 0,3,1,4,2,5,9 and 3,6,4,7,5,8,9, 14 in all.
        ShortBuffer vIndices = MemoryUtil.memAllocShort(width * numZm1 * 2 + numZm1);
        for(int z = 0; z < numZm1; ++z){
            for(int x = 0; x < width; ++x){
                // Each column adds its vertex in row z, then the one below in row z + 1, so the
                // strip zigzags between the two rows.
                vIndices.put((short) (z * width + x)).put((short) ((z + 1) * width + x));
            }
            vIndices.put(restartIndex);
        }
        vIndices.flip();
        return vIndices;
    }

    /**
     * Same sequence as getShortVIndices, but the indices are not narrowed to 16 bits.
     */
    public IntBuffer getIntVIndices(){
        int numZm1 = height - 1;
        int restartIndex = width * height;
        IntBuffer vIndices = MemoryUtil.memAllocInt(width * numZm1 * 2 + numZm1);
        for(int z = 0; z < numZm1; ++z){
            for(int x = 0; x < width; ++x){
                vIndices.put(z * width + x).put((z + 1) * width + x);
            }
            vIndices.put(restartIndex);
        }
        vIndices.flip();
        return vIndices;
    }

    /**
     * BiLinear interpo the y between x, z.
     * @param x x.
     * @param z z.
     * @return The bilinear interp y.
     */
    public float getHeight(float x, float z){
        // Expects x in [0, sizeX] and z in [0, sizeZ]: with sizeX 10 and width 11 the spacing is
        // 1, so x = 10 clamps to cell 9, spanning 9 to 10.
        float xUnitSize = sizeX / (width - 1);
        float zUnitSize = sizeZ / (height - 1);
        // The far edge belongs to the last cell, which starts one point before it.
        int xIndex = Math.min((int)(x / xUnitSize), width - 2);
        int zIndex = Math.min((int)(z / zUnitSize), height - 2);
        // Corners are passed as (x0,z0), (x1,z0), (x0,z1), (x1,z1), the order biLinearInterpY
        // expects for tl, tr, bl and br.
        return MyMath.biLinearInterpY(map[zIndex][xIndex], map[zIndex][xIndex + 1],
                map[zIndex + 1][xIndex], map[zIndex + 1][xIndex + 1], x, z);
    }

    public void cleanUp(){
        // Frees only the image bytes; generateMapData reads them, so it must not run after this.
        MemoryUtil.memFree(orgData);
    }

    public int getOrgWidth() {
        return orgWidth;
    }

    public int getOrgHeight() {
        return orgHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
