/*
 * Wraps one OpenGL shader program whose handle is created when the object is built, so
 * construction needs a current OpenGL context. The constructor reads the vertex and fragment
 * sources from files, compiles them, attaches them and links the program. If any of these steps
 * fails, it deletes every object made so far and throws with the GL info log. Uniform setters look
 * up the location by name on every call. They upload to whichever program is current, so call
 * use() first, as the renderers do. Attribute bindings and extra shader stages only take effect
 * because the program is relinked after each change.
 */
package org.selnorex;

import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL41.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

public class Shader{

	/**
	 * Used only during static initialisation to hand out consecutive numbers to the constants
	 * below, in declaration order.
	 */
	private static int counter=0;
	
	/**
	 * Attribute indices from 0 (VCOORD) through 15 (MSPECULAR); for example, VTCOORD0 is 4. They
	 * are passed as the index to glBindAttribLocation and to the VBO attribute calls.
	 */
	public static final int VCOORD =counter++,
		 	 				 VNORMAL=counter++,
		 	 				 VTANGENT=counter++,
		 	 				 VTCOORD=counter++,
		 	 				 VTCOORD0=counter++,	//vertex texture coords
		 	 				 VTCOORD1=counter++,
		 	 				 VTCOORD2=counter++,
		 	 				 VTCOORD3=counter++,
		 	 				 VTCOORD4=counter++,
		 	 				 VTCOORD5=counter++,	
		 	 				 VTCOORD6=counter++,
		 	 				 VTCOORD7=counter++,
		 	 				 VTCOORD8=counter++,
		 	 				 MDIFFUSE=counter++,	//material diffuse coeff
		 	 				 MAMBIENT=counter++,
		 	 				 MSPECULAR=counter++;	
	
	private int program=glCreateProgram();
	/**
	 * Records every shader attached to the program, so deleteShaders can detach and delete each
	 * one.
	 */
	private List<Integer> shaderList;
	
	
	public Shader(String verPath,String fragPath) {
		if(!glIsProgram(program)) 
			throw new IllegalStateException("Not a program!");
		shaderList= new ArrayList<Integer>();
		int vtsd=glCreateShader(GL_VERTEX_SHADER);
		String errorDes;
		if(!glIsShader(vtsd)) {
			glDeleteProgram(program);
			throw new IllegalStateException("Not a vertex shader!");
		}
		int frsd=glCreateShader(GL_FRAGMENT_SHADER);
		if(!glIsShader(frsd)) {
			glDeleteShader(vtsd);
			glDeleteProgram(program);
			throw new IllegalStateException("Not a fragment shader!");
		}
		shaderList.add(vtsd);
		shaderList.add(frsd);
		// If a file cannot be read, construction fails and the objects made so far are deleted.
		try {
			// loadShader turns IOException into IllegalStateException, which is why this catch is
			// enough to clean up after an unreadable file.
			glShaderSource(vtsd,loadShader(verPath));
			glShaderSource(frsd,loadShader(fragPath));
		}catch(IllegalStateException e) {
			glDeleteShader(vtsd);
			glDeleteShader(frsd);
			glDeleteProgram(program);
			throw e;
		}
		// Each compile is checked right away, so a vertex error is reported before the fragment
		// shader is compiled; a non-empty log means failure.
		glCompileShader(vtsd);
		errorDes=checkShaderStatus(vtsd);
		if(!errorDes.equals("")) {
			glDeleteShader(vtsd);
			glDeleteShader(frsd);
			glDeleteProgram(program);
			throw new IllegalStateException(errorDes);
		}
		glCompileShader(frsd);
		errorDes=checkShaderStatus(frsd);
		if(!errorDes.equals("")) {
			glDeleteShader(vtsd);
			glDeleteShader(frsd);
			glDeleteProgram(program);
			throw new IllegalStateException(errorDes);
		}
		glAttachShader(program,vtsd);
		glAttachShader(program,frsd);
		glLinkProgram(program);
		errorDes=checkProgramStatus(program);
		if(!errorDes.equals("")) {
			glDeleteShader(vtsd);
			glDeleteShader(frsd);
			glDeleteProgram(program);
			throw new IllegalStateException(errorDes);
		}
		// This only hints that compiler resources may be freed; a later setShader call can still
		// compile.
		glReleaseShaderCompiler();
	}
	
	/**
	 * type is a GL shader-type constant. The new stage is compiled, attached and linked into the
	 * existing program, and is tracked so deleteShaders removes it.
	 */
	public void setShader(int type,String path) {
		String source=loadShader(path);
		int shader=glCreateShader(type);
		if(!glIsShader(shader)) 
			throw new IllegalStateException("Not a shader!");
		glShaderSource(shader, source);
		glCompileShader(shader);
		String errorDes=checkShaderStatus(shader);
		if(!errorDes.equals("")) {
			glDeleteShader(shader);
			throw new IllegalStateException(errorDes);
		}
		glAttachShader(program, shader);
		glLinkProgram(program);
		glReleaseShaderCompiler();
		shaderList.add(shader);
	}
	
	public int getAttribLocation(String name) {
		return glGetAttribLocation(program,name);
	}
	
	public int getUniformLocation(String name) {
		return glGetUniformLocation(program,name);
	}
	
	public void cleanUp() {
		deleteShaders();
		glDeleteProgram(program);
	}
	
	public void use() {
		glUseProgram(program);
	}
	
	public void unUse() {
		glUseProgram(0);
	}
	
	/**
	 * JOML writes the 16 floats in column-major order, which is why transpose is false; the buffer
	 * lives on the thread-local stack only for this call.
	 */
	public void setMatrix4f(String name, Matrix4f mat) {
		try(MemoryStack stack=MemoryStack.stackPush()){
			FloatBuffer buffer=stack.mallocFloat(16);
			mat.get(buffer);
			glUniformMatrix4fv(glGetUniformLocation(program, name),false,buffer);
		}
	}
	
	public void setMatrix3f(String name,Matrix3f mat) {
		try(MemoryStack stack=MemoryStack.stackPush()){
			FloatBuffer buffer=stack.mallocFloat(9);
			mat.get(buffer);
			glUniformMatrix3fv(glGetUniformLocation(program, name),false,buffer);
		}
	}
	
	/**
	 * For an unknown name the location is -1, which OpenGL ignores silently, so a misspelt uniform
	 * raises no error.
	 */
	public void setVector1i(String name,int vec) {
		glUniform1i(glGetUniformLocation(program, name),vec);
	}
	
	public void setVector2i(String name,int v1,int v2) {
		glUniform2i(glGetUniformLocation(program, name), v1, v2);
	}
	
	public void setVector3i(String name,int v1,int v2,int v3) {
		glUniform3i(glGetUniformLocation(program, name), v1, v2, v3);
	}
	
	public void setVector4i(String name,int v1,int v2,int v3,int v4) {
		glUniform4i(glGetUniformLocation(program, name), v1, v2, v3, v4);
	}
	
	public void setVector1f(String name,float vec) {
		glUniform1f(glGetUniformLocation(program, name), vec);
	}
	
	public void setVector2f(String name,float v1,float v2) {
		glUniform2f(glGetUniformLocation(program,name), v1, v2);
	}
	
	public void setVector3f(String name,float v1,float v2,float v3) {
		glUniform3f(glGetUniformLocation(program,name),v1,v2,v3);
	}
	
	public void setVector4f(String name,float v1,float v2,float v3,float v4) {
		glUniform4f(glGetUniformLocation(program,name),v1,v2,v3,v4);
	}
	
	/**
	 * Attribute bindings only apply at link time, hence the relink after each binding.
	 */
	public void bindLocation(String name,int index) {
		glBindAttribLocation(program,index,name);
		glLinkProgram(program);
	}
	
	public void bindLocations(String[] names,int[] indices) {
		// Pairs are taken up to the shorter array, e.g. 3 names and 2 indices bind only the first
		// 2 names; a single relink follows.
		int max=(names.length<indices.length?names.length:indices.length);
		for(int count=0;count<max;++count)
			glBindAttribLocation(program, indices[count], names[count]);
		glLinkProgram(program);
	}
	
	public void deleteShaders() {
		for(int shader:shaderList) {
			glDetachShader(program,shader);
			glDeleteShader(shader);
		}
		// Clearing the list makes a second call, for example from cleanUp, a no-op.
		shaderList.clear();
	}
	
	/**
	 * Reads the whole file in 1024-byte chunks and decodes it as ASCII.
	 */
	public static String loadShader(String path) {
		try(FileInputStream inp=new FileInputStream(path);
			BufferedInputStream bufInp=new BufferedInputStream(inp);
			ByteArrayOutputStream out=new ByteArrayOutputStream()){
			int length=0;
		    byte[] data=new byte[1024];
		    while((length=bufInp.read(data))!=-1)
		    	out.write(data, 0, length);
		    return new String(out.toByteArray(),"ASCII");
		}catch(IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns "" when compilation succeeded, otherwise the shader info log; callers test the
	 * result against "".
	 */
	public static String checkShaderStatus(int shader) {
		try(MemoryStack stack=MemoryStack.stackPush()){
			IntBuffer status=stack.mallocInt(1);
			glGetShaderiv(shader,GL_COMPILE_STATUS,status);
			if(status.get(0)==GL_FALSE)
				return glGetShaderInfoLog(shader);
			return "";
		}
	}
	
	/**
	 * Same contract as checkShaderStatus, but for the link status of a program.
	 */
	public static String checkProgramStatus(int program) {
		try(MemoryStack stack=MemoryStack.stackPush()){
			IntBuffer status=stack.mallocInt(1);
			glGetProgramiv(program, GL_LINK_STATUS, status);
			if(status.get(0)==GL_FALSE)
				return glGetProgramInfoLog(program);
			return "";
		}
	}
	
}
