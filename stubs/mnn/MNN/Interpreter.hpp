// Stand-in for MNN's Interpreter (MNN/Interpreter.hpp, with what it takes from MNNForwardType.h), which
// no registry here serves: it reads no MNN model format but a small one of its own, and runs on the
// CPU whatever the config asks. A model buffer is a header of five little-endian int32 (input
// channels, height, width, output rows, output columns), then the float32 weights and biases of one
// fully connected layer from the [1, channels, height, width] input to the [1, rows, columns] output.
#pragma once
#include <MNN/Tensor.hpp>
#include <cstddef>
#include <memory>
#include <vector>

typedef enum { MNN_FORWARD_CPU = 0, MNN_FORWARD_OPENCL = 3 } MNNForwardType;

namespace MNN {
struct BackendConfig {
    enum PrecisionMode { Precision_Normal = 0, Precision_High, Precision_Low };
    PrecisionMode precision = Precision_Normal;
};

struct ScheduleConfig {
    MNNForwardType type = MNN_FORWARD_CPU;
    MNNForwardType backupType = MNN_FORWARD_CPU;
    BackendConfig* backendConfig = nullptr;
};

enum ErrorCode { NO_ERROR = 0 };

struct Session;

class Interpreter {
public:
    // Null when the buffer's length is not the one its header gives
    static Interpreter* createFromBuffer(const void* buffer, size_t size);
    static void destroy(Interpreter* net);
    // The stand-in keeps no cache: it has nothing to compile
    void setCacheFile(const char* cacheFile, size_t keySize = 128) {}
    Session* createSession(const ScheduleConfig& config);
    ErrorCode runSession(Session* session) const;
    Tensor* getSessionInput(const Session* session, const char* name);
    Tensor* getSessionOutput(const Session* session, const char* name);

private:
    std::vector<int> mInputShape, mOutputShape;
    std::vector<float> mWeights, mBiases;
    std::vector<std::unique_ptr<Session>> mSessions;
};
} // namespace MNN
