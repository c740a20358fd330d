# Stand-in for the NDK's Android toolchain file, which is not served here. It takes the ANDROID_*
# settings that the build passes and builds for this machine instead, with its own C++ compiler and
# the JDK's JNI headers: no cross compile.
message(STATUS "Stand-in NDK: ${ANDROID_ABI} for ${ANDROID_PLATFORM}, built for this machine")
find_program(JAVA java REQUIRED)
file(REAL_PATH "${JAVA}" JAVA_REAL)
cmake_path(GET JAVA_REAL PARENT_PATH JAVA_BIN)
cmake_path(GET JAVA_BIN PARENT_PATH JDK)
set(CMAKE_CXX_FLAGS_INIT "-I${JDK}/include -I${JDK}/include/linux")
