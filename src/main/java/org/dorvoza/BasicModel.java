/*
 * Imports a 3D model file through Assimp and flattens every mesh of the scene into single off-heap
 * buffers. These hold xyz positions and normals per vertex, plus one triangle index list in which
 * each mesh's indices are shifted past the vertices of the meshes before it. The constructor sizes
 * the buffers in a first pass over the meshes and fills them in a second, so both passes must see
 * the same counts. Texture coordinates and per-vertex material colors are filled only when their
 * loaders are called, in the same mesh order, so element i of each buffer belongs to the same
 * vertex. The scene stays imported for those loaders and is released with every buffer by cleanUp.
 */
package org.dorvoza;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.assimp.AIColor4D;
import org.lwjgl.assimp.AIFace;
import org.lwjgl.assimp.AIMaterial;
import org.lwjgl.assimp.AIMesh;
import org.lwjgl.assimp.AIScene;
import org.lwjgl.assimp.AIVector3D;
import org.lwjgl.assimp.Assimp;
import org.lwjgl.system.MemoryUtil;

/**
 * A basic model that loads coords, normals and indices; texture coords and
 * material colors can be loaded on demand.
 */
public class BasicModel {

    /**
     * Kept imported after construction because the optional loaders read it again; released only
     * in cleanUp.
     */
    private AIScene scene;
    private FloatBuffer coords;
    private FloatBuffer normals;
    private FloatBuffer tcoords;
    private FloatBuffer diffuses;
    private FloatBuffer ambients;
    private FloatBuffer speculars;
    private ShortBuffer vertexIndices;
    /**
     * Totals over all meshes, summed in allocBasic: two meshes with 4 and 6 vertices and 2 and 4
     * faces give numVertices 10 and numIndices 18.
     */
    private int numIndices = 0;
    private int numVertices = 0;

    /**
     * Imports with triangulation, generating normals where a mesh has none, and fills coords,
     * normals and indices at once. Any import failure comes back as a null scene and is reported
     * as FileNotFoundException, whatever the cause.
     */
    public BasicModel(String path) throws FileNotFoundException{
        // loadBasic reads exactly three indices from each face, which relies on the triangulate
        // flag.
        scene = Assimp.aiImportFile(path, Assimp.aiProcess_Triangulate | Assimp.aiProcess_GenNormals);
        if(scene == null){
            throw new FileNotFoundException("File not found.");
        }
        try{
            // allocBasic must come first, since it sets the counts and allocates the buffers that
            // loadBasic writes into.
            allocBasic();
            loadBasic();
        }catch(RuntimeException e){
            // No object is returned whose cleanUp would release the scene and buffers.
            cleanUp();
            throw e;
        }
    }

    private void allocBasic(){
        PointerBuffer meshPointers = scene.mMeshes();
        if(meshPointers == null){
            throw new NullPointerException("Mesh null!");
        }
        int numMeshes = scene.mNumMeshes();

        for(int i = 0; i < numMeshes; ++i){
            AIMesh mesh = AIMesh.create(meshPointers.get(i));
            // Three indices per face, matching the three that loadBasic writes for each face.
            numIndices += mesh.mNumFaces() * 3;
            numVertices += mesh.mNumVertices();
        }

        // Three floats per vertex, for the x, y and z of each position or normal.
        int cnSize = numVertices * 3;
        coords = MemoryUtil.memAllocFloat(cnSize);
        normals = MemoryUtil.memAllocFloat(cnSize);
        vertexIndices = MemoryUtil.memAllocShort(numIndices);
    }

    private void loadBasic(){
        PointerBuffer meshPointers = scene.mMeshes();
        if(meshPointers == null){
            throw new NullPointerException("Mesh null!");
        }
        int numMeshes = scene.mNumMeshes();
        // Running count of vertices from earlier meshes: if the first mesh has 4 vertices, local
        // index 0 of the second mesh becomes 4 in the shared list.
        int indexOffset = 0;

        for(int meshIndex = 0; meshIndex < numMeshes; ++meshIndex){
            AIMesh mesh = AIMesh.create(meshPointers.get(meshIndex));
            AIFace.Buffer faceBuffer = mesh.mFaces();
            AIVector3D.Buffer coordBuffer = mesh.mVertices();
            AIVector3D.Buffer normalBuffer = mesh.mNormals();
            int numFaces = mesh.mNumFaces();
            int numVerticesInMesh = mesh.mNumVertices();

            for(int vertexIndex = 0; vertexIndex < numVerticesInMesh; ++vertexIndex){
                AIVector3D coord = coordBuffer.get(vertexIndex);
                // Reading normals for every mesh relies on the GenNormals import flag to supply
                // them where the file has none.
                AIVector3D normal = normalBuffer.get(vertexIndex);
                coords.put(coord.x());
                coords.put(coord.y());
                coords.put(coord.z());
                normals.put(normal.x());
                normals.put(normal.y());
                normals.put(normal.z());
            }

            for(int faceIndex  = 0; faceIndex < numFaces; ++faceIndex){
                AIFace face = faceBuffer.get(faceIndex);
                IntBuffer indices = face.mIndices();
                vertexIndices.put((short)(indices.get(0) + indexOffset));
                vertexIndices.put((short)(indices.get(1) + indexOffset));
                vertexIndices.put((short)(indices.get(2) + indexOffset));
            }

            // Advanced only after a mesh's faces are written, so those faces still use the offset
            // of the vertices that come before that mesh.
            indexOffset += numVerticesInMesh;
        }
        // Flipping sets each limit to the amount written and the position back to zero, so readers
        // get exactly the filled data.
        coords.flip();
        normals.flip();
        vertexIndices.flip();
    }

    /**
     * Loads the first UV channel of every mesh, if the first mesh has one.
     */
    public void loadTextureCoords(){
        // Whether anything is loaded is decided by the first mesh's first UV channel alone.
        PointerBuffer meshPointers = scene.mMeshes();
        int numMeshes = scene.mNumMeshes();
        AIMesh firstMesh = AIMesh.create(meshPointers.get(0));

        if(firstMesh.mNumUVComponents(0) == 0){
            return;
        }

        if(tcoords == null){
            // Three floats per vertex, because Assimp stores UVs as 3D vectors and the z component
            // is copied too; allocated once and reused on later calls.
            tcoords = MemoryUtil.memAllocFloat(numVertices * 3);
        }

        for(int meshIndex = 0; meshIndex < numMeshes; ++meshIndex){
            AIMesh mesh = AIMesh.create(meshPointers.get(meshIndex));
            AIVector3D.Buffer tcoordBuffer = mesh.mTextureCoords(0);
            int numVerticesInMesh = mesh.mNumVertices();
            for(int vertexIndex = 0; vertexIndex < numVerticesInMesh; ++vertexIndex){
                AIVector3D tcoord = tcoordBuffer.get(vertexIndex);
                tcoords.put(tcoord.x());
                tcoords.put(tcoord.y());
                tcoords.put(tcoord.z());
            }
        }
        tcoords.flip();
    }

    /**
     * Gives each vertex the rgb of its mesh's diffuse, ambient and specular colors, so all
     * vertices of one mesh share the same values and alpha is dropped; with no materials it
     * returns before allocating, leaving the getters null.
     */
    public void loadMaterials(){
        PointerBuffer materialPointers = scene.mMaterials();
        if(materialPointers == null){
            return;
        }
        int dasSize = numVertices * 3;
        // Allocated only when none of the three exists yet, so a repeated call writes into the
        // same buffers.
        if(diffuses == null && ambients == null && speculars == null){
            diffuses = MemoryUtil.memAllocFloat(dasSize);
            ambients = MemoryUtil.memAllocFloat(dasSize);
            speculars = MemoryUtil.memAllocFloat(dasSize);
        }
        PointerBuffer meshPointers = scene.mMeshes();
        int numMeshes = scene.mNumMeshes();
        // Each holds the four floats of one AIColor4D. These scratch buffers are rewritten for
        // every vertex and freed below.
        ByteBuffer diffuseBuffer = MemoryUtil.memAlloc(AIColor4D.SIZEOF);
        ByteBuffer ambientBuffer = MemoryUtil.memAlloc(AIColor4D.SIZEOF);
        ByteBuffer specularBuffer = MemoryUtil.memAlloc(AIColor4D.SIZEOF);

        for(int meshIndex = 0; meshIndex < numMeshes; ++meshIndex){
            AIMesh mesh = AIMesh.create(meshPointers.get(meshIndex));
            // The mesh's material index selects which entry of the scene's material list supplies
            // its colors.
            AIMaterial material = AIMaterial.create(materialPointers.get(mesh.mMaterialIndex()));

            int numVerticesInMesh = mesh.mNumVertices();

            for(int vertexIndex = 0; vertexIndex < numVerticesInMesh; ++vertexIndex){
                AIColor4D diffuse = new AIColor4D(diffuseBuffer);
                AIColor4D ambient = new AIColor4D(ambientBuffer);
                AIColor4D specular = new AIColor4D(specularBuffer);

                // The two zeros are the texture type and index arguments that Assimp takes for a
                // color key.
                Assimp.aiGetMaterialColor(material, Assimp.AI_MATKEY_COLOR_DIFFUSE, 0, 0, diffuse);
                Assimp.aiGetMaterialColor(material, Assimp.AI_MATKEY_COLOR_AMBIENT, 0, 0, ambient);
                Assimp.aiGetMaterialColor(material, Assimp.AI_MATKEY_COLOR_SPECULAR, 0, 0, specular);

                diffuses.put(diffuse.r());
                diffuses.put(diffuse.g());
                diffuses.put(diffuse.b());

                ambients.put(ambient.r());
                ambients.put(ambient.g());
                ambients.put(ambient.b());

                speculars.put(specular.r());
                speculars.put(specular.g());
                speculars.put(specular.b());
            }
        }

        MemoryUtil.memFree(diffuseBuffer);
        MemoryUtil.memFree(ambientBuffer);
        MemoryUtil.memFree(specularBuffer);

        // Flipped so readers see only the numVertices * 3 floats written above.
        diffuses.flip();
        ambients.flip();
        speculars.flip();
    }

    public int getNumIndices() {
        return numIndices;
    }

    public int getNumVertices() {
        return numVertices;
    }

    /**
     * The returned buffers belong to this object and are freed by cleanUp, so callers must not
     * free them; the texture and color getters return null until their loader has filled them.
     */
    public FloatBuffer getCoords() {
        return coords;
    }

    public FloatBuffer getNormals() {
        return normals;
    }

    public FloatBuffer getTCoords() {
        return tcoords;
    }

    public FloatBuffer getDiffuses() {
        return diffuses;
    }

    public FloatBuffer getAmbients() {
        return ambients;
    }

    public FloatBuffer getSpeculars() {
        return speculars;
    }

    public ShortBuffer getVertexIndices(){
        return vertexIndices;
    }

    /**
     * These buffers are off-heap MemoryUtil allocations and must be freed here, as must the
     * imported scene; the getters' buffers are invalid afterwards. The optional buffers exist only
     * if their loader ran, hence the null checks.
     */
    public void cleanUp(){
       MemoryUtil.memFree(coords);
       MemoryUtil.memFree(normals);
       MemoryUtil.memFree(vertexIndices);
       if(tcoords != null){
           MemoryUtil.memFree(tcoords);
       }
       if(diffuses != null){
           MemoryUtil.memFree(diffuses);
       }
       if(ambients != null){
           MemoryUtil.memFree(ambients);
       }
       if(speculars != null){
           MemoryUtil.memFree(speculars);
       }
       // Released last; the loaders need the scene, so none of them can run after this.
       Assimp.aiReleaseImport(scene);
    }
}
