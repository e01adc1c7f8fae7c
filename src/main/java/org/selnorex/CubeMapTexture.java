/*
 * Wraps one OpenGL cube-map texture. The constructor creates it and leaves it bound, and the
 * parameter setters act on whatever cube map is bound on the active unit. setData fills the six
 * faces from images decoded by STB. The mutable flag picks between glTexImage2D for each face and
 * one glTexStorage2D allocation filled by glTexSubImage2D.
 */
package org.selnorex;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL42.*;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class CubeMapTexture {
	
	/*
	 * ORDER: right, left, top, bottom, front, back.
	 */
	
	private int tex;
	private boolean mutable;
	
	public CubeMapTexture(boolean mutable) {
		tex = glGenTextures();
		glBindTexture(GL_TEXTURE_CUBE_MAP, tex);
		
		// A name from glGenTextures becomes a texture object only once it has been bound, so this
		// check must come after the bind.
		if (glIsTexture(tex) == false)
			throw new IllegalStateException("Not a texture!");
		
		this.mutable = mutable;
	}

	/**
	 * Maps STB's channel count to {internal format, pixel format}; setData uses the first for
	 * storage and the second to describe the uploaded bytes.
	 */
	private int[] chooseChannels(int stbiChannels) {
		switch (stbiChannels) {
		case 1: return new int[] {GL_LUMINANCE8, GL_LUMINANCE};
		case 2: return new int[] {GL_LUMINANCE8_ALPHA8, GL_LUMINANCE_ALPHA};
		case 3: return new int[] {GL_RGB8, GL_RGB};
		case 4: return new int[] {GL_RGBA8, GL_RGBA};
		}
		
		return null;
	}
	
	public int getTexture() {
		return tex;
	}
	
	public void bind(int textureUnit) {
		glActiveTexture(textureUnit);
		glBindTexture(GL_TEXTURE_CUBE_MAP, tex);
	}
	
	/**
	 * This unbinds only on the currently active texture unit.
	 */
	public void unBind() {
		glBindTexture(GL_TEXTURE_CUBE_MAP, 0);
	}
	
	/**
	 * Texture parameters go to the cube map bound on the active unit. The unpack alignment is
	 * global pixel-store state that shapes later uploads: a 5-pixel RGB row is 15 bytes, which
	 * alignment 4 would read as 16.
	 */
	public void setBasicParamsi(int wrapT, int wrapS, int wrapR, int minFilter, int magFilter, int alignment) {
		glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_WRAP_T, wrapT);
		glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_WRAP_S, wrapS);
		glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_WRAP_R, wrapR);
		glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_MIN_FILTER, minFilter);
		glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_MAG_FILTER, magFilter);
		glPixelStorei(GL_UNPACK_ALIGNMENT, alignment);
	}
	
	public void setParami(int param, int value) {
		glTexParameteri(GL_TEXTURE_CUBE_MAP, param, value);
	}
	
	public void pixelStorei(int param, int value) {
		glPixelStorei(param, value);
	}
	
	/**
	 * imgPaths needs six paths in the face order above, since GL_TEXTURE_CUBE_MAP_POSITIVE_X + i
	 * walks +X, -X, +Y, -Y, +Z, -Z. The first image's width, height and channel count size every
	 * face.
	 */
	public void setData(String[] imgPaths, int numMipmaps) throws FileNotFoundException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer widthBuff = stack.mallocInt(1);
			IntBuffer heightBuff = stack.mallocInt(1);
			IntBuffer channels = stack.mallocInt(1);
			
			// Passing 0 as the desired channel count keeps the file's own channels.
			ByteBuffer imgData = STBImage.stbi_load(imgPaths[0], widthBuff, heightBuff, channels, 0);
			if (imgData == null)
				throw new FileNotFoundException("File not found!");
			
			int width = widthBuff.get(0);
			int height = heightBuff.get(0);
			int[] format = chooseChannels(channels.get(0));
			
			if (mutable) {
				glTexImage2D(GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, format[0], width, height, 0, format[1], GL_UNSIGNED_BYTE, imgData);
				// GL has copied the pixels, so the STB buffer is freed at once.
				MemoryUtil.memFree(imgData);
				
				for (int i = 1; i < 6; ++i) {
					imgData = STBImage.stbi_load(imgPaths[i], widthBuff, heightBuff, channels, 0);
					if (imgData == null)
						throw new FileNotFoundException("File not found!");
					
					glTexImage2D(GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0, format[0], width, height, 0, format[1], GL_UNSIGNED_BYTE, imgData);
					MemoryUtil.memFree(imgData);
				}
				
				// Only a negative numMipmaps generates mipmaps on this path. Any other value leaves
				// just level 0.
				if (numMipmaps < 0)
					glGenerateMipmap(GL_TEXTURE_CUBE_MAP);
			}
			else {
				// numMipmaps is the number of levels allocated and must be at least 1. Mipmaps are
				// generated only when more than one level exists.
				glTexStorage2D(GL_TEXTURE_CUBE_MAP, numMipmaps, format[0], width, height);
				glTexSubImage2D(GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, 0, 0, width, height, format[1], GL_UNSIGNED_BYTE, imgData);
				MemoryUtil.memFree(imgData);
				
				for (int i = 1; i < 6; ++i) {
					imgData = STBImage.stbi_load(imgPaths[i], widthBuff, heightBuff, channels, 0);
					if (imgData == null)
						throw new FileNotFoundException("File not found!");
					
					glTexSubImage2D(GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0, 0, 0, width, height, format[1], GL_UNSIGNED_BYTE, imgData);
					MemoryUtil.memFree(imgData);
				}
				
				if (numMipmaps > 1)
					glGenerateMipmap(GL_TEXTURE_CUBE_MAP);
			}
		}
	}
	
	public void cleanUp() {
		glDeleteTextures(tex);
	}
}
