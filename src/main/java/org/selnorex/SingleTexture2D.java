/*
 * Wraps one GL_TEXTURE_2D texture object. Its setters act on whatever 2D texture is bound on the
 * active unit, and the constructor leaves this one bound. Storage takes one of two paths chosen at
 * construction: mutable (glTexImage2D, mipmaps only when numMipmaps is -1) or immutable
 * (glTexStorage2D with numMipmaps levels, nothing allocated for 0 or less). setData loads an image
 * file with stb_image and derives the GL formats from its channel count.
 */
package org.selnorex;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL42.*;
import static org.lwjgl.stb.STBImage.*;
import static org.lwjgl.system.MemoryUtil.*;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.system.MemoryStack;

public class SingleTexture2D{
	private int tex=glGenTextures(),width,height;
	private boolean mutable;		
	
	public SingleTexture2D(boolean mutable) {
		// A generated name only becomes a texture once it has been bound, so the bind must precede
		// glIsTexture.
		glBindTexture(GL_TEXTURE_2D,tex);
		if(!glIsTexture(tex))
			throw new IllegalStateException("Not a texture!");
		this.mutable=mutable;
	}
	
	/**
	 * Maps the channel count from stb_image to {sized internal format, pixel format}, e.g. 3 gives
	 * {GL_RGB8, GL_RGB}; any other count yields null.
	 */
	private int[] chooseChannels(int stbiChannels) {
		switch(stbiChannels) {
		case 1:
			return new int[] {GL_LUMINANCE8,GL_LUMINANCE};
		case 2:
			return new int[] {GL_LUMINANCE8_ALPHA8,GL_LUMINANCE_ALPHA};
		case 3:
			return new int[] {GL_RGB8,GL_RGB};
		case 4:
			return new int[] {GL_RGBA8,GL_RGBA};
		}
		return null;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getTexture() {
		return tex;
	}
	
	/**
	 * textureUnit is a GL_TEXTUREn constant such as GL_TEXTURE0, not a plain unit number.
	 */
	public void bind(int textureUnit) {
		glActiveTexture(textureUnit);
		glBindTexture(GL_TEXTURE_2D,tex);
	}
	
	public void unBind() {
		glBindTexture(GL_TEXTURE_2D,0);
	}
	
	public void setBasicParamsi(int wrapT,int wrapS,int minFilter,int magFilter,int alignment) {
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrapT);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrapS);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minFilter);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter);
		// Unpack alignment is context state rather than texture state, so it also applies to every
		// later upload of other textures.
		glPixelStorei(GL_UNPACK_ALIGNMENT, alignment);
	}
	
	public void setParami(int param,int value) {
		glTexParameteri(GL_TEXTURE_2D, param, value);
	}
	
	public void pixelStorei(int param,int value) {
		glPixelStorei(param,value);
	}
	
	/**
	 * Sets the depth-comparison mode and function used when this texture is sampled.
	 */
	public void compare(int mode,int func) {
		glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_COMPARE_MODE,mode);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_FUNC,func);
	}
	
	/**
	 * The mutable path generates mipmaps when numMipmaps is -1. The immutable path allocates only
	 * when numMipmaps > 0 and needs a sized format.
	 */
	public void allocate(int width,int height,int numMipmaps,int format,int type) {
		if(mutable) {
			glTexImage2D(GL_TEXTURE_2D,0,format,width,height,0,format,type,(ByteBuffer)null);
			if(numMipmaps==-1)
				glGenerateMipmap(GL_TEXTURE_2D);
		}else if(numMipmaps>0)
			glTexStorage2D(GL_TEXTURE_2D,numMipmaps,format,width,height);
	}
	
	public void setData(String imgPath,int numMipmaps) throws FileNotFoundException {
		try(MemoryStack stack=MemoryStack.stackPush()){
			IntBuffer widthBuff=stack.mallocInt(1),
					  heightBuff=stack.mallocInt(1),
					  channels=stack.mallocInt(1);
			ByteBuffer imgData;
			// Requesting 0 channels keeps the file's own channel count; any load failure returns
			// null and is reported as FileNotFoundException.
			if((imgData=stbi_load(imgPath,widthBuff,heightBuff,channels,0))==null)
				throw new FileNotFoundException("File not found!");
			width=widthBuff.get(0);
			height=heightBuff.get(0);
			int[] format=chooseChannels(channels.get(0));
			if(mutable) {
				glTexImage2D(GL_TEXTURE_2D,0,format[0],width,height,0,format[1],GL_UNSIGNED_BYTE,imgData);
				if(numMipmaps==-1)
					glGenerateMipmap(GL_TEXTURE_2D);
			}else if(numMipmaps>0) {
				glTexStorage2D(GL_TEXTURE_2D,numMipmaps,format[0],width,height);
				glTexSubImage2D(GL_TEXTURE_2D,0,0,0,width,height,format[1],GL_UNSIGNED_BYTE,imgData);
				if(numMipmaps>1)
					glGenerateMipmap(GL_TEXTURE_2D);
			}
			memFree(imgData);
		}
	}
	
	public void cleanUp() {
		glDeleteTextures(tex);
	}
}
