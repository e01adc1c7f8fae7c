/*
 * Wraps one fixed-size OpenGL buffer that put calls fill from the start, each appending at a
 * running byte offset. Attribute puts also record the index, component count, type, stride and
 * offset. defineVertexAttrib() later uses these records to enable each attribute and point it at
 * its slice. Index puts only append, for element buffers. Uploads act on whatever buffer is bound
 * to the target, so bind() must be called again if another buffer was bound after construction.
 */
package org.selnorex;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;

public class VBO {

    private int target;
    private int vbo;
    /**
     * Bytes written so far, which is also where the next put starts.
     */
    private long bufferOffset;
    private long bufferSize;
    private List<Attribute> attribs;

    private static class Attribute {
        private int index;
        private int size;
        private int type;
        private int stride;
        private long offset;

        public Attribute(int index, int size, int type, int stride, long offset) {
            this.index = index;
            this.size = size;
            this.type = type;
            this.stride = stride;
            this.offset = offset;
        }
    }

    public VBO(int target, long bufferSize, int usage) {
        vbo = GL15.glGenBuffers();
        this.target = target;
        this.bufferSize = bufferSize;
        GL15.glBindBuffer(target, vbo);
        // A name from glGenBuffers becomes a buffer object only once it is bound, so the check
        // follows the bind.
        if (!GL15.glIsBuffer(vbo)) throw new IllegalStateException("Not a vertex buffer!");
        // Allocates bufferSize bytes with no initial contents.
        GL15.glBufferData(target, bufferSize, usage);
        attribs = new ArrayList<>();
    }

    public void bind() {
        GL15.glBindBuffer(target, vbo);
    }

    /**
     * The stride is taken in bytes here, unlike in putFloat.
     */
    public void putData(int index, int size, int type, int stride, ByteBuffer attribValues) {
        int capacity = attribValues.capacity();
        // Example: with bufferSize 96 and 64 bytes used, a 48-byte buffer needs 112 bytes and
        // throws.
        if (bufferSize < bufferOffset + capacity) throw new IndexOutOfBoundsException("Index out of bound!");
        GL15.glBufferSubData(target, bufferOffset, attribValues);
        attribs.add(new Attribute(index, size, type, stride, bufferOffset));
        bufferOffset += capacity;
    }

    /**
     * The stride is counted in floats and converted, so 3 becomes 12 bytes; a stride of 0 lets GL
     * treat the data as tightly packed.
     */
    public VBO putFloat(int index, int size, int stride, float[] data) {
        // Nine floats occupy 36 bytes.
        int capacity = data.length * Float.BYTES;
        if (bufferSize < bufferOffset + capacity) throw new IndexOutOfBoundsException("Index out of bound!");
        GL15.glBufferSubData(target, bufferOffset, data);
        attribs.add(new Attribute(index, size, GL11.GL_FLOAT, stride * Float.BYTES, bufferOffset));
        bufferOffset += capacity;
        return this;
    }

    public VBO putFloat(int index, int size, int stride, FloatBuffer data) {
        int capacity = data.capacity() * Float.BYTES;
        if (bufferSize < bufferOffset + capacity) throw new IndexOutOfBoundsException("Index out of bound!");
        GL15.glBufferSubData(target, bufferOffset, data);
        attribs.add(new Attribute(index, size, GL11.GL_FLOAT, stride * Float.BYTES, bufferOffset));
        bufferOffset += capacity;
        return this;
    }

    /**
     * Indices are appended without an attribute record; the offset advances two bytes per short.
     */
    public VBO putShortIndices(short[] indices) {
        GL15.glBufferSubData(target, bufferOffset, indices);
        bufferOffset += indices.length * Short.BYTES;
        return this;
    }

    public VBO putShortIndices(ShortBuffer indices) {
        GL15.glBufferSubData(target, bufferOffset, indices);
        bufferOffset += indices.capacity() * Short.BYTES;
        return this;
    }

    public VBO putIntIndices(int[] indices) {
        GL15.glBufferSubData(target, bufferOffset, indices);
        bufferOffset += indices.length * Integer.BYTES;
        return this;
    }

    public VBO putIntIndices(IntBuffer indices) {
        GL15.glBufferSubData(target, bufferOffset, indices);
        bufferOffset += indices.capacity() * Integer.BYTES;
        return this;
    }

    public void unBind() {
        GL15.glBindBuffer(target, 0);
    }

    public void defineVertexAttrib() {
        for (Attribute attr : attribs) {
            GL20.glEnableVertexAttribArray(attr.index);
            // Values are not normalized, and the offset is a byte position within the buffer bound
            // to GL_ARRAY_BUFFER at the time of this call.
            GL20.glVertexAttribPointer(attr.index, attr.size, attr.type, false, attr.stride, attr.offset);
        }
    }

    /**
     * The attribute locations recorded by the puts, in call order.
     */
    public List<Integer> getAttribIndices() {
        List<Integer> indices = new ArrayList<>();
        for (Attribute attr : attribs) indices.add(attr.index);
        return indices;
    }

    public void cleanUp() {
        GL15.glDeleteBuffers(vbo);
    }

}
